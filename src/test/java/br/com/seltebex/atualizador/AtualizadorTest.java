/*
 * Checks the two config rewriters of Atualizador against small files in a temporary directory. For
 * the back-end properties, the database and URL keys are replaced from DadosBack, while
 * poolConexao and buscarLicenca follow their own rules. For the front-end JSON, only the two URL
 * keys change and any other key keeps its place.
 */
package br.com.seltebex.atualizador;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.seltebex.ApoioTeste;

/**
 * Regras de reescrita dos arquivos de configuração das wars.
 */
class AtualizadorTest {

	@TempDir
	Path dir;

	/**
	 * Writes the old properties, sets the pool value on the Atualizador and the licence value on
	 * DadosBack, runs the copy and returns the rewritten text. The same two files are overwritten
	 * on every call.
	 */
	private String reescreverBack(String antigo, String poolConexao, String licenca) throws Exception {
		Path src = Files.writeString(dir.resolve("src.properties"), antigo);
		Path dst = dir.resolve("dst.properties");
		Atualizador atualizador = new Atualizador();
		atualizador.setPoolConexao(poolConexao);
		DadosBack dados = new DadosBack("jdbc:postgresql://h/esocial", "u", "s", "POSTGRESQL", "http://b", "http://f");
		dados.setLicencaSemRegra(licenca);
		atualizador.streamCopyConfigWarBack(src, dst, dados);
		return Files.readString(dst);
	}

	@Test
	void reescreveConfigPropertiesDoBack() throws Exception {
		String chaves = "bdUrl=x\nbdUsuario=x\nbdSenha=x\nbdTipo=x\nurlBackendConta=x\nurlFrontendConta=x\n";
		// Example: with pool 20 and licence S, poolConexao=5 becomes poolConexao=20 and
		// buscarLicenca=N becomes buscarLicenca=S, in place. The output then ends with one extra
		// blank line.
		String novas = "bdUrl=jdbc:postgresql://h/esocial\nbdUsuario=u\nbdSenha=s\nbdTipo=POSTGRESQL\n"
				+ "urlBackendConta=http://b\nurlFrontendConta=http://f\n";
		// poolConexao mantido, licença S mantida.
		assertEquals(novas + "poolConexao=20\nbuscarLicenca=S\n\n",
				reescreverBack(chaves + "poolConexao=5\nbuscarLicenca=N\n", "20", "S"));
		// poolConexao vazio na war antiga esvazia a linha.
		assertEquals(novas + "\nbuscarLicenca=N\n\n", reescreverBack(chaves + "poolConexao=5\nbuscarLicenca=S\n", "", "N"));
		// Chaves ausentes são acrescentadas; sem licença lida, vale N.
		assertEquals(novas + "\npoolConexao=20\nbuscarLicenca=N\n", reescreverBack(chaves, "20", null));
		// Sem poolConexao em lugar nenhum, nada é acrescentado para ele.
		assertEquals(novas + "\nbuscarLicenca=S\n", reescreverBack(chaves, null, "S"));
	}

	@Test
	void reescreveConfigJsonDoFront() throws Exception {
		// The extra key outra goes first, and the expected text keeps it first, so key order must
		// survive the rewrite.
		Path src = Files.writeString(dir.resolve("src.json"),
				"{\n  \"outra\": 1,\n" + ApoioTeste.json("http://a", "http://b").substring(2));
		Path dst = dir.resolve("dst.json");
		// DadosFront takes the back-end URL first and the front-end URL second. The expected JSON
		// shows the front one landing in urlContaFrontend and the back one in urlConta.
		new Atualizador().streamCopyConfigWarFront(src, dst, new DadosFront("http://back:1/x", "http://front:2/y"));
		assertEquals("{\n  \"outra\": 1,\n" + ApoioTeste.json("http://front:2/y", "http://back:1/x").substring(2),
				Files.readString(dst));
	}
}
