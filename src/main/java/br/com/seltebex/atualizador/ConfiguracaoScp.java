/*
 * Classifies four database settings (URL, user, password, type) as all filled, partly filled or
 * none filled, where null, blank and the text "null" in any letter case all count as empty.
 */
package br.com.seltebex.atualizador;

public final class ConfiguracaoScp {

    public static final String MSG_PARCIAL = "Preencha os quatro campos do BD do SCP ou deixe todos em branco.";

    private static final String NULO_LITERAL = "null";

    private ConfiguracaoScp() {
    }

    public static boolean preenchido(String valor) {
        return valor != null
                && !valor.trim().isEmpty()
                && !NULO_LITERAL.equalsIgnoreCase(valor.trim());
    }

    public static boolean configurada(String url, String usuario, String senha, String tipo) {
        return preenchidos(url, usuario, senha, tipo) == 4;
    }

    public static boolean parcial(String url, String usuario, String senha, String tipo) {
        int preenchidos = preenchidos(url, usuario, senha, tipo);
        // Only counts strictly between zero and four are partial: URL and user filled with
        // password and type blank gives 2 and true, while 0 or 4 gives false.
        return preenchidos > 0 && preenchidos < 4;
    }

    public static boolean informada(String url, String usuario, String senha, String tipo) {
        return preenchidos(url, usuario, senha, tipo) > 0;
    }

    public static String valorOuVazio(String valor) {
        // Returns the trimmed text, so " x " gives "x", while null and " NULL " both give an empty
        // string.
        return preenchido(valor) ? valor.trim() : "";
    }

    private static int preenchidos(String... valores) {
        int total = 0;
        for (String valor : valores) {
            if (preenchido(valor)) {
                total++;
            }
        }
        return total;
    }
}
