/*
 * Opens JDBC connections for PostgreSQL or Oracle and makes sure the version database exists.
 * processarAtualizacaoBanco queries VERSAO_ESOCIAL on a fresh connection. When the error text says
 * the database does not exist, criarBanco connects to the server URL without the database name and
 * creates the database. It then reconnects and creates the version tables with a starting row. All
 * connections come from pegarNovaConexaoJdbc with autocommit off, so steps that must commit on
 * their own turn it back on.
 */
package br.com.seltebex.banco;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ConexaoUtil {

	private static final String ORACLE = "ORACLE";
	private static final String POSTGRESQL = "POSTGRESQL";
	private static final String ORG_POSTGRESQL_DRIVER = "org.postgresql.Driver";
	private static final String ORG_ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";

	/**
	 * Loads the driver class only for the two known bdTipo values. Any other value goes straight
	 * to DriverManager, which must then find a driver by itself. The caller owns the returned
	 * connection and must close it.
	 */
	public Connection pegarNovaConexaoJdbc(String usuarioBd, String senhaBd,
			String urlBd, String bdTipo) {
		Connection conexao = null;
		Properties connectionProps = new Properties();
		connectionProps.put("user", usuarioBd);
		connectionProps.put("password", senhaBd);
		connectionProps.put("charSet", StandardCharsets.UTF_8.name());
		if (POSTGRESQL.equals(bdTipo)) {
			try {
				Class.forName(ORG_POSTGRESQL_DRIVER);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Classe: " + ORG_POSTGRESQL_DRIVER
						+ " não encontrada");
			}
		} else if (ORACLE.equals(bdTipo)) {
			try {
				Class.forName(ORG_ORACLE_DRIVER);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Classe: " + ORG_ORACLE_DRIVER
						+ " não encontrada");
			}
		}
		try {
			conexao = DriverManager.getConnection(urlBd, connectionProps);
			conexao.setAutoCommit(false);
		} catch (SQLException e) {
			// Only the message is kept, so processarAtualizacaoBanco can recognise a missing
			// database from the text of the driver's error.
			throw new RuntimeException(e.getMessage());
		}
		return conexao;
	}

	/**
	 * Consulta a versão atual do banco; caso o banco ainda não exista,
	 * cria o banco e as tabelas de versão.
	 *
	 */
	public void processarAtualizacaoBanco(String usuarioBd, String senhaBd,
			String urlBd, String bdTipo) {
		StringBuilder sql = new StringBuilder(
				"SELECT NUMEROVERSAOBANCO FROM VERSAO_ESOCIAL WHERE IDVERSAO = 1 ");
		try (Connection conexao = pegarNovaConexaoJdbc(usuarioBd, senhaBd,
				urlBd, bdTipo);) {
			try (PreparedStatement prep = conexao.prepareStatement(sql
					.toString());) {
				ResultSet res = prep.executeQuery();
				if (res.next()) {
					res.getString("NUMEROVERSAOBANCO");
				}
			} catch (SQLException e1) {
				throw new RuntimeException(e1);
			}
		} catch (RuntimeException re) {
			// A missing database is detected by both words appearing in the message. Every other
			// failure, including connection and query errors, is rethrown unchanged.
			if (re.getMessage().contains("database") && re.getMessage().contains("does not exist")) {
				this.criarBanco(usuarioBd, senhaBd, urlBd, bdTipo);
			} else {
				throw re;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void criarBanco(String usuarioBd, String senhaBd, String urlBd, String bdTipo) {
		String[] base = null;
		// The database name is the last URL segment: after the last slash for PostgreSQL, after
		// the last colon for Oracle.
		if (bdTipo.equals(POSTGRESQL)) {
			base = urlBd.split("/");
		} else if (bdTipo.equals(ORACLE)) {
			base = urlBd.split(":");
		}
		// Creation runs only for names starting with esocial. For an unknown bdTipo it returns
		// without creating anything.
		if (base == null || !base[base.length-1].startsWith("esocial")) {
			return;
		}
		urlBd = urlBd.replace(base[base.length-1], "");
		try (Connection conexao = pegarNovaConexaoJdbc(usuarioBd, senhaBd, urlBd, bdTipo)){
			try (Statement stmt = conexao.createStatement();){
				// pegarNovaConexaoJdbc leaves autocommit off, so it is turned on here to make the
				// CREATE DATABASE statement commit by itself.
				conexao.setAutoCommit(true);
				stmt.executeUpdate("CREATE DATABASE " + base[base.length-1]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Cria as tabelas de versão na nova base...
		try (Connection conexao = pegarNovaConexaoJdbc(usuarioBd, senhaBd, urlBd+base[base.length-1], bdTipo);) {
			conexao.setAutoCommit(true);
			try (Statement stmt = conexao.createStatement();){
				StringBuilder sql = new StringBuilder();
				sql.append(" CREATE TABLE VERSAO_ESOCIAL ");
				sql.append(" ( ");
				sql.append(" IDVERSAO INTEGER NOT NULL, ");
				sql.append(" NUMEROVERSAOBANCO NUMERIC(6,3) NOT NULL, ");
				sql.append(" CONSTRAINT PK_VERSAO_ESOCIAL  PRIMARY KEY (IDVERSAO) ");
				sql.append(" ) ");
				stmt.addBatch(sql.toString() + " ");

				sql = new StringBuilder();
				sql.append(" INSERT INTO VERSAO_ESOCIAL VALUES (1, 0.0) ");
				stmt.addBatch(sql.toString() + " ");
				
				sql = new StringBuilder();
				sql.append(" CREATE TABLE VERSAO_HISTORICO ");
				sql.append(" ( ");
				sql.append(" IDVERSAOHISTORICO VARCHAR(36) NOT NULL, ");
				sql.append(" NUMEROVERSAOBANCO NUMERIC(6,3) NOT NULL, ");
				sql.append(" QUANDO TIMESTAMP NOT NULL, ");
				sql.append(" CONSTRAINT PK_VERSAO_HISTORICO PRIMARY KEY (IDVERSAOHISTORICO) ");
				sql.append(" ) ");
				stmt.addBatch(sql.toString() + " ");

				// The statements run in the order added, so the table exists before the row with
				// id 1 and version 0.0 is inserted.
				stmt.executeBatch();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
