/*
 * Drives the ConsoleControlador text menu end to end, feeding a scripted System.in and capturing
 * System.out. New front and back wars are picked from one directory, a fake webapps directory is
 * chosen as the target, the back-end URL is typed, and both updates run. The deployed wars must
 * keep their own settings apart from that URL, old copies and unpacked directories must be gone,
 * and the back-end's database must exist.
 */
package br.com.seltebex.console;

import static br.com.seltebex.ApoioTeste.BD_SENHA;
import static br.com.seltebex.ApoioTeste.BD_URL;
import static br.com.seltebex.ApoioTeste.BD_USUARIO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.seltebex.ApoioTeste;

class ConsoleControladorTest {

	private static final String BANCO = "esocial_teste_console";

	@Test
	void atualizaFrontEBackPeloMenuECriaOBanco(@TempDir Path dir) throws Exception {
		ApoioTeste.apagarBanco(BANCO);
		Path novos = dir.resolve("novos");
		// The new wars carry different settings, and the assertions below show none of the novo
		// values reach the deployed wars.
		ApoioTeste.criarWar(novos.resolve("esocial.war"), "assets/config/config.json",
				ApoioTeste.json("http://novo/conta", "http://novo/contaBackend"));
		ApoioTeste.criarWar(novos.resolve("eSocialBackend.war"), "WEB-INF/classes/config.properties",
				"bdUrl=jdbc:postgresql://novo:5432/esocial\nbdUsuario=novo\nbdSenha=novo\nbdTipo=POSTGRESQL\n"
						+ "urlBackendConta=http://novo/contaBackend\nurlFrontendConta=http://novo/conta\n"
						+ "buscarLicenca=N\n");

		Path webapps = dir.resolve("tomcat/webapps");
		ApoioTeste.criarWar(webapps.resolve("conta.war"), "assets/config/config.json",
				ApoioTeste.json("http://cliente/conta", "http://cliente/contaBackend"));
		// Points at the test database, which was dropped above, so its existence at the end comes
		// from this run.
		ApoioTeste.criarWar(webapps.resolve("contaBackend.war"), "WEB-INF/classes/config.properties",
				"bdUrl=" + BD_URL + BANCO + "\nbdUsuario=" + BD_USUARIO + "\nbdSenha=" + BD_SENHA
						+ "\nbdTipo=POSTGRESQL\nurlBackendConta=http://cliente/contaBackend\n"
						+ "urlFrontendConta=http://cliente/conta\nbuscarLicenca=S\npoolConexao=20\n");
		// Unpacked directories beside the wars. The assertions expect both to be removed by the
		// update.
		Files.createDirectories(webapps.resolve("conta/assets"));
		Files.createDirectories(webapps.resolve("contaBackend/WEB-INF"));

		// Each value answers one prompt in turn, and the final 0 leaves the menu. What each number
		// selects is decided in ConsoleControlador, so adding a prompt there shifts every answer
		// after it.
		String entrada = String.join("\n", "1", "1", novos.toString(), "2", "1", novos.toString(), "3", "1",
				webapps.toString(), "4", "1", "http://cliente:9090/contaBackend", "3", "5", "7", "0") + "\n";
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// Kept so the finally block restores the real console even when the run throws, leaving
		// other tests unaffected.
		InputStream in = System.in;
		PrintStream out = System.out;
		try {
			System.setIn(new ByteArrayInputStream(entrada.getBytes(StandardCharsets.UTF_8)));
			// Autoflush with UTF-8, so accented messages such as Atualização match the decoded
			// capture.
			System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
			new ConsoleControlador().abaEscolhaArquivos("");
		} finally {
			System.setIn(in);
			System.setOut(out);
		}

		String tela = saida.toString(StandardCharsets.UTF_8);
		assertTrue(tela.contains("Atualização do front-end foi concluída."), tela);
		assertTrue(tela.contains("do back-end foi concluída."), tela);

		// Only urlConta took the typed URL; urlContaFrontend kept the deployed value.
		assertEquals(ApoioTeste.json("http://cliente/conta", "http://cliente:9090/contaBackend"),
				ApoioTeste.lerEntrada(webapps.resolve("conta.war"), "assets/config/config.json"));
		// The deployed database and URL values survive and buscarLicenca stays S. poolConexao=20
		// moves to the end after a blank line, the same shape AtualizadorTest pins.
		assertEquals("bdUrl=" + BD_URL + BANCO + "\nbdUsuario=" + BD_USUARIO + "\nbdSenha=" + BD_SENHA
				+ "\nbdTipo=POSTGRESQL\nurlBackendConta=http://cliente/contaBackend\n"
				+ "urlFrontendConta=http://cliente/conta\nbuscarLicenca=S\n\npoolConexao=20\n",
				ApoioTeste.lerEntrada(webapps.resolve("contaBackend.war"), "WEB-INF/classes/config.properties"));
		// Neither the -old backups nor the unpacked directories may remain after a successful
		// update.
		for (String antigo : new String[] { "conta-old.war", "contaBackend-old.war", "conta", "contaBackend" }) {
			assertFalse(Files.exists(webapps.resolve(antigo)), antigo);
		}
		assertEquals("0/0", ApoioTeste.tabelasVersao(BANCO));
	}
}
