/*
 * Pins which values ConfiguracaoScp treats as empty and how its configurada, parcial and informada
 * checks classify a group of four values.
 */
package br.com.seltebex.atualizador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfiguracaoScpTest {

	@Test
	void regrasDeCamposVaziosEDeConfiguracao() {
		// Nulo, em branco e o texto "null" contam como vazio.
		assertFalse(ConfiguracaoScp.preenchido(null));
		assertFalse(ConfiguracaoScp.preenchido("  "));
		assertFalse(ConfiguracaoScp.preenchido(" NuLL "));
		assertEquals("", ConfiguracaoScp.valorOuVazio(" null"));
		assertEquals("jdbc:x", ConfiguracaoScp.valorOuVazio(" jdbc:x "));

		assertTrue(ConfiguracaoScp.configurada("u", "usuario", "senha", "POSTGRESQL"));
		assertFalse(ConfiguracaoScp.parcial("u", "usuario", "senha", "POSTGRESQL"));
		// One filled value among empty ones counts as partial and informed but not configured. All
		// four filled counts as configured and not partial. None filled is neither informed nor
		// partial.
		assertTrue(ConfiguracaoScp.parcial("u", null, "null", " "));
		assertFalse(ConfiguracaoScp.configurada("u", null, "null", " "));
		assertTrue(ConfiguracaoScp.informada("u", null, "null", " "));
		assertFalse(ConfiguracaoScp.informada(null, "", "null", " "));
		assertFalse(ConfiguracaoScp.parcial(null, "", "null", " "));
	}
}
