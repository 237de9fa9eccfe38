/*
 * Calls ConexaoUtil.processarAtualizacaoBanco against the test server and pins its behaviour. A
 * missing database with the test name is created with empty version tables, while an existing one
 * is left as found. A missing database with another name is not created. Connection failures
 * surface as RuntimeException carrying the driver's message, for both PostgreSQL and Oracle.
 */
package br.com.seltebex.banco;

import static br.com.seltebex.ApoioTeste.BD_SENHA;
import static br.com.seltebex.ApoioTeste.BD_URL;
import static br.com.seltebex.ApoioTeste.BD_USUARIO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import br.com.seltebex.ApoioTeste;

class ConexaoUtilTest {

	private static final String BANCO = "esocial_teste_conexao";

	private final ConexaoUtil conexaoUtil = new ConexaoUtil();

	@Test
	void criaOBancoEsocialAusenteELeOExistente() throws Exception {
		ApoioTeste.apagarBanco(BANCO);
		conexaoUtil.processarAtualizacaoBanco(BD_USUARIO, BD_SENHA, BD_URL + BANCO, "POSTGRESQL");
		// 0/0 means version row 1 holds zero and the history table is empty right after creation.
		assertEquals("0/0", ApoioTeste.tabelasVersao(BANCO));

		// Um banco que já existe é só lido: a versão gravada continua a mesma.
		try (Connection c = ApoioTeste.conectar(BANCO); Statement st = c.createStatement()) {
			// The hand-set 1.5 lets the second call show the version is not reset; a rebuild would
			// bring back 0/0.
			st.executeUpdate("UPDATE VERSAO_ESOCIAL SET NUMEROVERSAOBANCO = 1.5 WHERE IDVERSAO = 1");
		}
		conexaoUtil.processarAtualizacaoBanco(BD_USUARIO, BD_SENHA, BD_URL + BANCO, "POSTGRESQL");
		assertEquals("1.5/0", ApoioTeste.tabelasVersao(BANCO));
	}

	@Test
	void naoCriaBancoDeOutroNomeNemComSenhaErrada() throws Exception {
		ApoioTeste.apagarBanco("outro_teste_conexao");
		// Same call as in the first test but with a different name. It must return without
		// creating anything and without throwing.
		conexaoUtil.processarAtualizacaoBanco(BD_USUARIO, BD_SENHA, BD_URL + "outro_teste_conexao", "POSTGRESQL");
		assertFalse(ApoioTeste.bancoExiste("outro_teste_conexao"));

		RuntimeException erro = assertThrows(RuntimeException.class, () -> conexaoUtil
				.processarAtualizacaoBanco(BD_USUARIO, BD_SENHA + "-errada", BD_URL + BANCO, "POSTGRESQL"));
		// Matching the server's own text shows the driver's error is passed through rather than
		// replaced. The second argument prints the actual message if the check fails.
		assertTrue(erro.getMessage().contains("password authentication failed"), erro.getMessage());
	}

	@Test
	void oracleCarregaODriverEDevolveOErroDeConexao() {
		// Nenhum servidor Oracle responde aqui: o erro que chega é o do driver, não o de classe ausente.
		RuntimeException erro = assertThrows(RuntimeException.class, () -> conexaoUtil
				.processarAtualizacaoBanco(BD_USUARIO, BD_SENHA, "jdbc:oracle:thin:@localhost:1:esocial", "ORACLE"));
		assertTrue(erro.getMessage().startsWith("ORA-"), erro.getMessage());
	}
}
