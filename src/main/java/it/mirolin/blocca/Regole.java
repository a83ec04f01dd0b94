/*
 * Pure string logic with no Android dependency: canonical number forms, validation of typed
 * entries, and matching of a number or free text against entries. Entries and incoming numbers go
 * through the same normalizza, which is what makes exact and prefix matches line up.
 */
package it.mirolin.blocca;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * La logica delle voci bloccate, senza nessun pezzo di Android.
 */
public final class Regole {

    /**
     * Added in front of numbers that carry no international prefix.
     */
    static final String PAESE = "+39";

    private Regole() {}

    /**
     * Forma canonica di un numero: prefisso nazionale sempre davanti, spazi
     * e simboli tolti e il doppio zero internazionale reso come "+". Un testo
     * con lettere resta testo, in minuscolo e con gli spazi ridotti. Una forma
     * sola, cosi' la voce scritta a mano e il numero che suona finiscono
     * nello stesso rigo dell'elenco.
     */
    public static String normalizza(String n) {
        // null and blank input both become an empty string, which callers treat as "no number".
        if (n == null) return "";
        String s = n.trim();
        if (s.isEmpty()) return "";
        // Any letter keeps the input as text: "Numero  Sconosciuto" becomes "numero sconosciuto".
        for (char ch : s.toCharArray()) {
            if (Character.isLetter(ch)) {
                return s.toLowerCase().replaceAll("\\s+", " ");
            }
        }
        boolean piu = s.startsWith("+");
        // Only digits are kept: "+43 67-12" gives "+436712", "0043 67" gives "+4367", "06 1234"
        // gives "+39061234".
        String c = s.replaceAll("[^0-9]", "");
        // Input with no digits, such as "+" or "()", becomes empty.
        if (c.isEmpty()) return "";
        if (piu) return "+" + c;
        if (c.startsWith("00")) return "+" + c.substring(2);
        return PAESE + c;
    }

    public static boolean ePrefisso(String voce) {
        return voce != null && voce.trim().endsWith("*");
    }

    /**
     * Accetta una voce da mettere in elenco, in forma canonica: un numero
     * intero ("+448001234567") oppure un prefisso chiuso da asterisco
     * ("+4367*"). Restituisce null se non e' valida.
     */
    public static String validaVoce(String voce) {
        if (voce == null) return null;
        String s = voce.trim();
        if (s.isEmpty()) return null;
        boolean prefisso = s.endsWith("*");
        if (prefisso) s = s.substring(0, s.length() - 1);
        // Letters are rejected here, so the text branch of normalizza is never reached from
        // validation.
        if (!s.matches("[+0-9 ()./-]+")) return null;
        // A "+" is allowed only as the first character.
        if (s.indexOf('+') > 0) return null;
        String n = normalizza(s);
        // Digits after the "+": a prefix needs at least 2, a full number at least 5, both at most
        // 15. "+4*" has 1 and is rejected; "+4367*" has 4 and passes.
        int cifre = n.length() - 1; // toglie il "+"
        if (!n.startsWith("+") || cifre < (prefisso ? 2 : 5) || cifre > 15) {
            return null;
        }
        return prefisso ? n + "*" : n;
    }

    /**
     * Vero se il numero cade su una delle voci. Una voce che finisce con "*"
     * e' un prefisso di numero ("+4367*" = tutti i numeri che iniziano cosi').
     */
    public static boolean corrisponde(String numero, Collection<String> voci) {
        // An empty normalized number never matches, so a call with no number is never matched to
        // an entry here.
        String n = normalizza(numero);
        if (n.isEmpty()) return false;
        for (String voce : voci) {
            if (voce == null || voce.isEmpty()) continue;
            if (voce.endsWith("*")) {
                // Prefix entry: "*" removed, then a starts-with test, so "+436712345" matches
                // "+4367*".
                if (n.startsWith(voce.substring(0, voce.length() - 1))) return true;
            } else if (n.equals(voce)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cerca numeri di telefono in un testo libero (il titolo di una
     * notifica) e dice se uno corrisponde a una voce.
     */
    public static boolean titoloCorrisponde(String titolo, Collection<String> voci) {
        if (titolo == null) return false;
        // A match is an optional "+", a digit, at least four digits or separators, then a digit,
        // so at least six characters: "da +43 671 2345" yields "+43 671 2345".
        Matcher dentro = Pattern
                .compile("\\+?[0-9][0-9 ()./-]{4,}[0-9]")
                .matcher(titolo);
        while (dentro.find()) {
            if (corrisponde(dentro.group(), voci)) return true;
        }
        return false;
    }
}
