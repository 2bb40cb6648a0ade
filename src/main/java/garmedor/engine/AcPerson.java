/*
 * Builds one person from a roster map and the system settings map, normalising the name, card
 * numbers, dates, the active flag and access group ids so connectors read plain fields.
 */
package garmedor.engine;

import java.util.List;
import java.util.Map;

/** Normalised person record an operation works with. */
final class AcPerson
{
    final String key, employeeId, firstName, lastName, email, phone, department,
                 jobTitle, site, cardNumber, oldCardNumber, accessLevel,
                 validFrom, validUntil, userRef, cardRef;
    final boolean active;
    /** Resolved access group ids for [accessLevel]. */
    final List<String> levelIds;

    /**
     * Every field comes from the person map p; from the settings map s, only cardNumberAs and
     * levelMap are read, through cardNumber and levelIds.
     */
    @SuppressWarnings("unchecked")
    AcPerson (Map<String, Object> p, Map<String, Object> s)
    {
        key         = LicJson.s (p, "key");
        employeeId  = LicJson.s (p, "employeeId");
        String f = LicJson.s (p, "firstName"), l = LicJson.s (p, "lastName");
        String name = LicJson.s (p, "fullName");
        // The full name is split at its last space only when both name parts are blank. A
        // three-word name keeps its first two words as firstName. A single word becomes lastName
        // with firstName empty.
        if (f.isEmpty () && l.isEmpty () && ! name.isEmpty ())
        {
            int i = name.lastIndexOf (' ');
            f = i > 0 ? name.substring (0, i).trim () : "";
            l = i > 0 ? name.substring (i + 1).trim () : name;
        }
        firstName   = f;
        lastName    = l;
        email       = LicJson.s (p, "email");
        phone       = LicJson.s (p, "phone");
        department  = LicJson.s (p, "department");
        jobTitle    = LicJson.s (p, "jobTitle");
        site        = LicJson.s (p, "site");
        cardNumber  = AccessControl.cardNumber (LicJson.s (p, "cardNumber"),    LicJson.s (s, "cardNumberAs"));
        oldCardNumber = AccessControl.cardNumber (LicJson.s (p, "oldCardNumber"), LicJson.s (s, "cardNumberAs"));
        accessLevel = LicJson.s (p, "accessLevel");
        validFrom   = AccessControl.isoDate (LicJson.s (p, "validFrom"));
        validUntil  = AccessControl.isoDate (LicJson.s (p, "validUntil"));
        Object act  = p.get ("active");
        // A missing active value counts as active. Otherwise only Boolean true, "true" in any
        // case, or "1" do, so "yes" or 0 makes the person inactive.
        active      = act == null || Boolean.TRUE.equals (act)
                       || "true".equalsIgnoreCase (String.valueOf (act))
                       || "1".equals (String.valueOf (act));
        userRef     = LicJson.s (p, "userRef");
        cardRef     = LicJson.s (p, "cardRef");
        levelIds    = AccessControl.levelIds (s, accessLevel);
    }

    String display ()
    {
        // Gives "First Last (E1)", dropping the bracket when there is no employee id and trimming
        // the space when a name part is empty.
        return (firstName + " " + lastName).trim () + (employeeId.isEmpty () ? "" : " (" + employeeId + ")");
    }
}
