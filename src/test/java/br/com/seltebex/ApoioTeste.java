/*
 * Shared helpers for the tests: they build one-entry war archives and read entries back, and they
 * format the front-end config.json text. They also open JDBC connections to the test PostgreSQL
 * server by appending a database name to the base URL. Creating, dropping and existence checks go
 * through the server's postgres database, not the database being handled.
 */
package br.com.seltebex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Apoio dos testes: monta wars num diretório temporário e acessa o PostgreSQL de teste, cuja URL
 * base, usuário e senha vêm das propriedades bd.url, bd.usuario e bd.senha.
 */
public final class ApoioTeste {

	/**
	 * A prefix: conectar appends the database name directly, so the value must end exactly where a
	 * database name begins.
	 */
	public static final String BD_URL = System.getProperty("bd.url");
	public static final String BD_USUARIO = System.getProperty("bd.usuario");
	public static final String BD_SENHA = System.getProperty("bd.senha");

	private ApoioTeste() {
	}

	/** Cria uma war com uma única entrada de texto. */
	public static Path criarWar(Path war, String entrada, String conteudo) throws IOException {
		// Creates missing parents, so callers can point at nested paths such as
		// tomcat/webapps/conta.war inside an empty temporary directory.
		Files.createDirectories(war.getParent());
		// The zip's central directory is written only when the stream closes, so the file is a
		// readable archive only after this block ends.
		try (OutputStream os = Files.newOutputStream(war); ZipOutputStream zip = new ZipOutputStream(os)) {
			zip.putNextEntry(new ZipEntry(entrada));
			zip.write(conteudo.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return war;
	}

	public static String lerEntrada(Path war, String entrada) throws IOException {
		try (ZipFile zip = new ZipFile(war.toFile())) {
			// getEntry gives null for an absent name, and that makes this call fail instead of
			// returning empty text.
			return new String(zip.getInputStream(zip.getEntry(entrada)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static String json(String urlContaFrontend, String urlConta) {
		return "{\n  \"urlContaFrontend\": \"" + urlContaFrontend + "\",\n  \"urlConta\": \"" + urlConta + "\"\n}\n";
	}

	public static Connection conectar(String banco) throws SQLException {
		return DriverManager.getConnection(BD_URL + banco, BD_USUARIO, BD_SENHA);
	}

	public static void apagarBanco(String banco) throws SQLException {
		// Goes through the postgres database because PostgreSQL will not drop a database from a
		// session connected to it.
		try (Connection c = conectar("postgres"); Statement st = c.createStatement()) {
			st.executeUpdate("DROP DATABASE IF EXISTS " + banco);
		}
	}

	public static boolean bancoExiste(String banco) throws SQLException {
		try (Connection c = conectar("postgres");
				PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
			ps.setString(1, banco);
			try (ResultSet rs = ps.executeQuery()) {
				// True only when pg_database has a row whose name matches exactly.
				return rs.next();
			}
		}
	}

	/** Versão da linha 1 de VERSAO_ESOCIAL e contagem de VERSAO_HISTORICO, em "versao/historico". */
	public static String tabelasVersao(String banco) throws SQLException {
		try (Connection c = conectar(banco); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT NUMEROVERSAOBANCO, (SELECT COUNT(*) FROM VERSAO_HISTORICO) "
						+ "FROM VERSAO_ESOCIAL WHERE IDVERSAO = 1")) {
			// stripTrailingZeros makes a stored 0.00 read as 0 and 1.50 as 1.5, so a fresh
			// database gives 0/0. Returns null when there is no row with IDVERSAO 1.
			return rs.next() ? rs.getBigDecimal(1).stripTrailingZeros().toPlainString() + "/" + rs.getInt(2) : null;
		}
	}
}
