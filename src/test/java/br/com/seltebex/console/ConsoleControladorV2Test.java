/*
 * Runs ConsoleControladorV2 without prompts, given only a webapps path. For the duration of the
 * run, the thread's context class loader also sees the stubs directory. One test shows the
 * deployed wars are rewritten from their own settings and the database is created. The other shows
 * that with an empty back-end URL neither war changes by a single byte and no database appears.
 */
package br.com.seltebex.console;

import static br.com.seltebex.ApoioTeste.BD_SENHA;
import static br.com.seltebex.ApoioTeste.BD_URL;
import static br.com.seltebex.ApoioTeste.BD_USUARIO;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.seltebex.ApoioTeste;

/**
 * As wars novas são as de stubs/, postas no class loader de contexto como o atualizador as acharia
 * empacotadas.
 */
class ConsoleControladorV2Test {

	private static final String BANCO = "esocial_teste_v2";

	private void executar(Path webapps) throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader anterior = thread.getContextClassLoader();
		// The previous loader is the parent, so ordinary classes still resolve. The relative stubs
		// path resolves against the working directory of the run.
		try (URLClassLoader stubs = new URLClassLoader(new URL[] { Paths.get("stubs").toUri().toURL() }, anterior)) {
			// Set inside the try-with-resources so the loader is still open while
			// carregarVariaveis runs. The try closes it before the finally restores the previous
			// loader.
			thread.setContextClassLoader(stubs);
			new ConsoleControladorV2().carregarVariaveis(new String[] { webapps.toString() });
		} finally {
			thread.setContextClassLoader(anterior);
		}
	}

	/**
	 * Writes a deployed front war and back war whose config has no buscarLicenca or poolConexao
	 * line. urlBackendConta is the only value the tests vary.
	 */
	private Path montarWebapps(Path dir, String urlBackendConta) throws Exception {
		Path webapps = dir.resolve("webapps");
		ApoioTeste.criarWar(webapps.resolve("conta.war"), "assets/config/config.json",
				ApoioTeste.json("http://cliente/conta", "http://cliente/contaBackend"));
		ApoioTeste.criarWar(webapps.resolve("contaBackend.war"), "WEB-INF/classes/config.properties",
				"bdUrl=" + BD_URL + BANCO + "\nbdUsuario=" + BD_USUARIO + "\nbdSenha=" + BD_SENHA
						+ "\nbdTipo=POSTGRESQL\nurlBackendConta=" + urlBackendConta
						+ "\nurlFrontendConta=http://cliente/conta\n");
		return webapps;
	}

	@Test
	void atualizaComAsWarsEmpacotadas(@TempDir Path dir) throws Exception {
		ApoioTeste.apagarBanco(BANCO);
		Path webapps = montarWebapps(dir, "http://cliente/contaBackend");

		executar(webapps);

		// The front config content comes out identical, because the deployed URLs are reused.
		assertEquals(ApoioTeste.json("http://cliente/conta", "http://cliente/contaBackend"),
				ApoioTeste.lerEntrada(webapps.resolve("conta.war"), "assets/config/config.json"));
		String config = ApoioTeste.lerEntrada(webapps.resolve("contaBackend.war"), "WEB-INF/classes/config.properties");
		assertTrue(config.contains("\nbdUrl=" + BD_URL + BANCO + "\n"), config);
		assertTrue(config.contains("\nurlBackendConta=http://cliente/contaBackend\n"), config);
		// Sem buscarLicenca na war implantada, vale o N; sem poolConexao, a linha é esvaziada.
		assertTrue(config.contains("\nbuscarLicenca=N\n"), config);
		assertFalse(config.contains("poolConexao"), config);
		assertEquals("0/0", ApoioTeste.tabelasVersao(BANCO));
	}

	@Test
	void semUmaConfiguracaoNadaEAlterado(@TempDir Path dir) throws Exception {
		ApoioTeste.apagarBanco(BANCO);
		// An empty urlBackendConta alone is enough for the run to change nothing.
		Path webapps = montarWebapps(dir, "");
		// Raw bytes are compared, so even a rewrite with identical entries would fail the check.
		byte[] front = Files.readAllBytes(webapps.resolve("conta.war"));
		byte[] back = Files.readAllBytes(webapps.resolve("contaBackend.war"));

		executar(webapps);

		assertArrayEquals(front, Files.readAllBytes(webapps.resolve("conta.war")));
		assertArrayEquals(back, Files.readAllBytes(webapps.resolve("contaBackend.war")));
		// The database was dropped above, so its absence shows no step created it.
		assertFalse(ApoioTeste.bancoExiste(BANCO));
	}
}
