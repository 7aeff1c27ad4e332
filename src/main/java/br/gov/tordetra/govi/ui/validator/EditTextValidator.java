/*
 * Static format checks for form input: CEP by length, CPF by its two mod-11 check digits, and
 * e-mail and search text by regular expressions. Each check stands alone, and only isQueryValid
 * accepts null.
 */
package br.gov.tordetra.govi.ui.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EditTextValidator {

    public static boolean isCEPValid(String cep) {
        return (cep.length() == 8);
    }

    public static boolean isCPFValid(String cpf) {
        if (cpf.equals("") || cpf.equals("00000000000")) {
            return false;
        }

        int firstValidationDigit = 0,
                secondValidationDigit = 0;

        // The first nine digits are weighted 10 down to 2 for the first check digit and 11 down to
        // 3 for the second. The first check digit then joins the second sum with weight 2.
        for (int i = 1; i < cpf.length() - 1; i++) {
            int number = Integer.valueOf(cpf.substring(i - 1, i));
            firstValidationDigit += ((11 - i) * number);
            secondValidationDigit += ((12 - i) * number);
        }

        firstValidationDigit %= 11;
        // A remainder of 0 or 1 maps to digit 0, and any other remainder r maps to 11 - r.
        firstValidationDigit = firstValidationDigit < 2 ? 0 : 11 - firstValidationDigit;
        secondValidationDigit += 2 * firstValidationDigit;
        secondValidationDigit %= 11;
        secondValidationDigit = secondValidationDigit < 2 ? 0 : 11 - secondValidationDigit;
        // The last two characters must equal both computed digits joined together.
        return (cpf.substring(cpf.length() - 2, cpf.length())).equals(String.valueOf(firstValidationDigit) + String.valueOf(secondValidationDigit));
    }

    public static boolean isEmailValid(String email) {
        String expression = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*" +
                "(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static boolean isQueryValid(String query) {
        // A query needs at least three characters, and the pattern then allows only letters,
        // including accented ones, digits and spaces.
        if (query == null || query.isEmpty() || query.length() <= 2){
            return false;
        }

        String expression = "^[A-Za-z0-9áàâãéèêíïóôõöúçñÁÀÂÃÉÈÊÍÏÓÔÕÖÚÇÑ ]+$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(query);

        return matcher.matches();
    }
}
