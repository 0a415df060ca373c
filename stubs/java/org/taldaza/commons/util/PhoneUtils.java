package org.taldaza.commons.util;

import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the maker's library class (not served anywhere): writes a phone number in international form
 * ("+" country code and digits) for a country, written from the project's callers.
 */
public class PhoneUtils {

    // country -> calling code
    private static final Map<String, String> CODES = Map.ofEntries(
            Map.entry("IT", "39"), Map.entry("SM", "378"), Map.entry("VA", "39"), Map.entry("ES", "34"),
            Map.entry("FR", "33"), Map.entry("DE", "49"), Map.entry("AT", "43"), Map.entry("CH", "41"),
            Map.entry("GB", "44"), Map.entry("IE", "353"), Map.entry("PT", "351"), Map.entry("NL", "31"),
            Map.entry("BE", "32"), Map.entry("LU", "352"), Map.entry("DK", "45"), Map.entry("SE", "46"),
            Map.entry("NO", "47"), Map.entry("FI", "358"), Map.entry("PL", "48"), Map.entry("CZ", "420"),
            Map.entry("SK", "421"), Map.entry("HU", "36"), Map.entry("RO", "40"), Map.entry("BG", "359"),
            Map.entry("GR", "30"), Map.entry("HR", "385"), Map.entry("SI", "386"), Map.entry("RU", "7"),
            Map.entry("UA", "380"), Map.entry("TR", "90"), Map.entry("US", "1"), Map.entry("CA", "1"),
            Map.entry("MX", "52"), Map.entry("AR", "54"), Map.entry("BR", "55"), Map.entry("CL", "56"),
            Map.entry("CO", "57"), Map.entry("PE", "51"), Map.entry("VE", "58"), Map.entry("UY", "598"),
            Map.entry("PY", "595"), Map.entry("BO", "591"), Map.entry("EC", "593"), Map.entry("CU", "53"),
            Map.entry("CN", "86"), Map.entry("JP", "81"), Map.entry("KR", "82"), Map.entry("IN", "91"),
            Map.entry("AU", "61"), Map.entry("NZ", "64"), Map.entry("ZA", "27"), Map.entry("EG", "20"),
            Map.entry("MA", "212"), Map.entry("IL", "972"), Map.entry("AE", "971"), Map.entry("SA", "966"));

    // language -> its main country, for a bare language code
    private static final Map<String, String> LANG_COUNTRY = Map.ofEntries(
            Map.entry("it", "IT"), Map.entry("es", "ES"), Map.entry("fr", "FR"), Map.entry("de", "DE"),
            Map.entry("en", "US"), Map.entry("pt", "PT"), Map.entry("nl", "NL"), Map.entry("da", "DK"),
            Map.entry("sv", "SE"), Map.entry("nb", "NO"), Map.entry("no", "NO"), Map.entry("fi", "FI"),
            Map.entry("pl", "PL"), Map.entry("cs", "CZ"), Map.entry("sk", "SK"), Map.entry("hu", "HU"),
            Map.entry("ro", "RO"), Map.entry("bg", "BG"), Map.entry("el", "GR"), Map.entry("hr", "HR"),
            Map.entry("sl", "SI"), Map.entry("ru", "RU"), Map.entry("uk", "UA"), Map.entry("tr", "TR"),
            Map.entry("zh", "CN"), Map.entry("ja", "JP"), Map.entry("ko", "KR"), Map.entry("hi", "IN"),
            Map.entry("ar", "EG"), Map.entry("he", "IL"));

    private PhoneUtils() {
    }

    /**
     * phone in international form: "00" becomes "+", a number already starting with "+" keeps its code, otherwise
     * the country's calling code is put in front (the national trunk "0" dropped, except for Italy and San Marino
     * where it is part of the number). Spaces, dots, dashes and brackets are removed. country may be a country
     * ("IT"), a locale ("it_IT") or a language ("it").
     *
     * @throws IllegalArgumentException when phone has no digits or the country is unknown
     */
    public static String localize(final String phone, final String country) {
        if (!StringUtils.hasText(phone)) {
            throw new IllegalArgumentException("Missing phone number");
        }
        String digits = phone.trim().replaceAll("[\\s().\\-/]", "");
        if (digits.startsWith("00")) {
            digits = "+" + digits.substring(2);
        }
        if (!digits.matches("\\+?\\d+")) {
            throw new IllegalArgumentException("Not a phone number: '" + phone + "'");
        }
        if (digits.startsWith("+")) {
            return digits;
        }
        final String code_country = toCountry(country);
        final String code = CODES.get(code_country);
        if (null == code) {
            throw new IllegalArgumentException("Unknown country: '" + country + "'");
        }
        final boolean keep_zero = "IT".equals(code_country) || "SM".equals(code_country) || "VA".equals(code_country);
        if (!keep_zero && digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        if (digits.startsWith(code) && digits.length() > 10 + code.length() - 1) {
            return "+" + digits; // already carries the country code
        }
        return "+" + code + digits;
    }

    private static String toCountry(final String value) {
        if (!StringUtils.hasText(value)) {
            return "";
        }
        final String country = LocaleUtils.getCountry(value);
        if (StringUtils.hasText(country)) {
            return country;
        }
        final String text = value.trim();
        if (CODES.containsKey(text.toUpperCase(Locale.ROOT)) && !text.equals(text.toLowerCase(Locale.ROOT))) {
            return text.toUpperCase(Locale.ROOT);
        }
        final String by_lang = LANG_COUNTRY.get(text.toLowerCase(Locale.ROOT));
        return null != by_lang ? by_lang : text.toUpperCase(Locale.ROOT);
    }
}
