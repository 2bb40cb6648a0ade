package garmedor.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What a back-end must do. Everything person-shaped is split so each part can be retried alone. */
interface AcConnector {
    /**
     * Forms the first part of AcContext.identity(), so it must stay fixed and differ between
     * connectors.
     */
    String id();
    String name();
    String note();
    /**
     * Keys declared here are the ones a connector reads back through AcContext.s.
     */
    List<Map<String, Object>> settings();

    /** True when this system's people get their card number assigned here. */
    default boolean usesCardNumber() { return true; }

    /** Count what the credentials let us see. Must be write-free. */
    String test(AcContext c) throws Exception;

    /** Every access level / group / permission, for the level mapping. */
    List<String[]> accessLevels(AcContext c) throws Exception;

    /** Card formats where the back-end has them; else empty. */
    default List<String[]> cardTypes(AcContext c) throws Exception { return new ArrayList<String[]>(); }

    /** Ensure the person exists, is active and their card is enrolled. Idempotent: a second run
        finds the same person and changes nothing it doesn't have to. */
    AcResult upsert(AcContext c, AcPerson p) throws Exception;

    /** Remove the person's card. */
    AcResult revokeCard(AcContext c, AcPerson p, String cardNumber) throws Exception;

    /** Turn the person off in the system. */
    AcResult disable(AcContext c, AcPerson p) throws Exception;
}
