/*
 * Exercises the Regole functions in plain JUnit: normalizing input, validating an entry, and
 * matching a number or a notification title against a list of entries.
 */
package it.mirolin.blocca;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Le regole sulle voci, senza Android. */
public class RegoleTest {

    @Test
    public void normalizzaDaUnaFormaSola() {
        assertEquals("+436712", Regole.normalizza(" +43 67-12 "));
        // A leading 00 becomes +, and a number with a leading 0 gains +39 while keeping that 0.
        assertEquals("+4367", Regole.normalizza("0043 67"));
        assertEquals("+39061234", Regole.normalizza("06 1234"));
        // Text without digits is lowercased with its run of spaces collapsed, and null or
        // punctuation alone gives an empty string.
        assertEquals("numero sconosciuto", Regole.normalizza("Numero  Sconosciuto"));
        assertEquals("", Regole.normalizza(null));
        assertEquals("", Regole.normalizza("()"));
    }

    @Test
    public void validaVoceControllaCifreEPiu() {
        assertEquals("+4367*", Regole.validaVoce("+43 67*"));
        assertEquals("+393331234", Regole.validaVoce("333 1234"));
        // A prefix needs at least two digits before *, so "+4*" fails and "+43*" passes.
        assertNull(Regole.validaVoce("+4*"));
        assertEquals("+43*", Regole.validaVoce("+43*"));
        // A full number needs 5 to 15 digits, so 4 and 16 fail while 5 and 15 pass. A + after
        // digits, or letters, also fail.
        assertNull(Regole.validaVoce("+1234"));
        assertEquals("+12345", Regole.validaVoce("+12345"));
        assertEquals("+123456789012345", Regole.validaVoce("+123456789012345"));
        assertNull(Regole.validaVoce("+1234567890123456"));
        assertNull(Regole.validaVoce("0039+333"));
        assertNull(Regole.validaVoce("333 abc"));
        assertNull(Regole.validaVoce(" "));
    }

    @Test
    public void corrispondePerNumeroEsattoOPrefisso() {
        // Null and empty entries are tolerated. "+4366" misses "+4367*", and "+3933312345" misses
        // "+393331234" by one extra digit, so plain numbers match exactly.
        List<String> voci = Arrays.asList(null, "", "+4367*", "+393331234");
        assertTrue(Regole.corrisponde("+43 671 2345", voci));
        assertTrue(Regole.corrisponde("333 1234", voci));
        assertFalse(Regole.corrisponde("+3933312345", voci));
        assertFalse(Regole.corrisponde("+4366", voci));
        assertFalse(Regole.corrisponde("", List.of("+39*")));
    }

    @Test
    public void titoloCorrispondeCercaNumeriNelTesto() {
        List<String> voci = List.of("+4367*", "+3912345", "+39123456");
        assertTrue(Regole.titoloCorrisponde("SMS da +43 671 2345", voci));
        assertTrue(Regole.titoloCorrisponde("Chiamata persa 123456", voci));
        // A five-digit run does not match "+3912345", while a six-digit run does match the list.
        assertFalse(Regole.titoloCorrisponde("Codice 12345", voci));
        assertFalse(Regole.titoloCorrisponde(null, voci));
    }
}
