/*
 * Checks the card features of the Cardholders page using the virtual card reader. owner adds a
 * person through HoldersTest.add and links the reader's card to them in the database, and aborts
 * the test as skipped when the app lists no reader. The tap and Read card tests then expect the
 * app to turn that card into the person and select them on the page. The write test only checks
 * that writing asks for a licence and that cancelling leaves no card linked.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static com.elranex.garmedor.HoldersTest.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.stage.Stage;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Card jobs of the Cardholders page on the virtual card reader (stubs/virtualcard, MIFARE Classic A1B2C3D4). */
class HolderCardsTest {
    /**
     * The card's UID, passed to _linkcard as both of its id arguments.
     */
    static final String UID = "A1B2C3D4";

    /** A new person with the card on the reader linked to them. */
    static String owner(pageholders p, String first) throws Exception {
        // A failed assumption ends the test as skipped instead of failed on machines without a
        // reader.
        Assumptions.assumeFalse(fx(() -> ((java.util.List<?>) main._eng.RunMethod("nfcReaders", null)).isEmpty()), "no card reader");
        String k = add(p, first, "Card" + U, first + "-" + U, "");
        // Links the card in the active source to the person's key.
        fx(() -> db._linkcard(main._ds._sourceid(), k, first + " Card" + U, first + "-" + U, UID, UID, "MIFARE Classic 1K", "", false));
        return k;
    }

    @Test
    void tapShowsTheOwnerInThePopup() throws Exception {
        pageholders p = page();
        String k = owner(p, "Tap");
        // Restarts card watching so the card on the reader is read again now that it has an owner.
        fx(() -> { main._stopcardwatch(); main._startcardwatch(); return null; });
        // Passes once the popup shows this person's key.
        waitFor(() -> fx(() -> main._cardpopup != null && main._cardpopup.IsInitialized() && k.equals(main._cardpopup._shownkey)), 30);
        Stage s = stage("Card on the reader");
        assertTrue(fx(() -> s.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(n -> ("Tap Card" + U).equals(((javafx.scene.control.Label) n).getText()))));
        press(s, "Open cardholder");
        settle(p);
        assertEquals(k, fx(() -> p._selkey));
    }

    @Test
    void readCardFindsThePerson() throws Exception {
        pageholders p = page();
        String k = owner(p, "Read");
        // Clears the selection so the assertion below proves that Open cardholder set it.
        fx(() -> { p._selkey = ""; return null; });
        // Run with later because the button opens a modal window.
        later(() -> { button(main._mainform.stage, "Read card").fire(); return null; });
        Stage s = stage("Read card");
        // Open cardholder becomes visible only once the card has been matched to a person.
        waitFor(() -> fx(() -> s.getScene().getRoot().lookupAll(".button").stream()
                .anyMatch(n -> "Open cardholder".equals(((javafx.scene.control.Button) n).getText()) && n.isVisible())), 30);
        press(s, "Open cardholder");
        settle(p);
        assertEquals(k, fx(() -> p._selkey));
    }

    @Test
    void writeToNfcCardAsksForTheLicence() throws Exception {
        pageholders p = page();
        String k = add(p, "Nfc", "Card" + U, "W-" + U, "");
        later(() -> p._testaction("edit", k));
        Stage s = stage("Edit cardholder");
        later(() -> { button(s, "Write to NFC card").fire(); return null; });
        Stage lic = stage("Licence needed");
        press(lic, "Cancel");
        press(s, "Cancel");
        waitFor(() -> fx(() -> !s.isShowing()), 30);
        // Cancelling both dialogs must leave the person with no linked card.
        assertEquals(0, fx(() -> db._cardsof(main._ds._sourceid(), k).getSize()));
    }
}
