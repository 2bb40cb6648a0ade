/*
 * Collects what one connector call did and warned about, and turns it into the success envelope
 * the job returns.
 */
package garmedor.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Structured outcome of one connector operation. */
final class AcResult
{
    String userRef = "", cardRef = "", cardNumber = "";
    final List<String> actions  = new ArrayList<> ();
    final List<String> warnings = new ArrayList<> ();

    /**
     * Both adders return this so calls can be chained.
     */
    AcResult did (String action) { actions.add (action); return this; }
    AcResult warn (String warning) { warnings.add (warning); return this; }

    Map<String, Object> toMap ()
    {
        // Always reports ok true; the message joins the actions with "; ", or says nothing changed
        // when there were none.
        return LicJson.obj (
            "ok",         true,
            "userRef",    userRef,
            "cardRef",    cardRef,
            "cardNumber", cardNumber,
            "actions",    actions,
            "warnings",   warnings,
            "message",    actions.isEmpty () ? "Nothing to change" : String.join ("; ", actions));
    }
}
