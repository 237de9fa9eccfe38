/*
 * Rebuilds the IDVERSAOHISTORICO column of VERSAO_HISTORICO as VARCHAR(36) on PostgreSQL, keeping
 * its values, and restores it as the primary key. All of this runs in a single auto-committed
 * batch whose errors are printed rather than thrown.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Classe para ajustes tabela VERSAO_HISTORICO
 */
public class AjustesVersaoHistoricoPostgre {

	public AjustesVersaoHistoricoPostgre(String usuarioBd, String senhaBd, String urlBd, String bdTipo) {
		try (Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd, senhaBd, urlBd, bdTipo)) {
			conexao.setAutoCommit(true);
			try (Statement stmt = conexao.createStatement()) {
				this.ajuste01(stmt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (RuntimeException re) {
			re.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM Construtor

	private void ajuste01(Statement stmt) {
		try {
			// The temporary IDVERSAOHISTORICO2 holds the values while the original column is
			// dropped and re-added with the new type.
			stmt.addBatch("ALTER TABLE VERSAO_HISTORICO ADD COLUMN IDVERSAOHISTORICO2 VARCHAR(36) ");
			stmt.addBatch("UPDATE VERSAO_HISTORICO SET IDVERSAOHISTORICO2 = IDVERSAOHISTORICO ");
			// Dropping the column also drops any primary key on it, hence PK_VERSAO_HISTORICO is
			// recreated after the values are copied back.
			stmt.addBatch("ALTER TABLE VERSAO_HISTORICO DROP COLUMN IDVERSAOHISTORICO ");

			stmt.addBatch("ALTER TABLE VERSAO_HISTORICO ADD COLUMN IDVERSAOHISTORICO VARCHAR(36) ");
			stmt.addBatch("UPDATE VERSAO_HISTORICO SET IDVERSAOHISTORICO = IDVERSAOHISTORICO2 ");
			stmt.addBatch("ALTER TABLE VERSAO_HISTORICO DROP COLUMN IDVERSAOHISTORICO2 ");

			stmt.addBatch("ALTER TABLE VERSAO_HISTORICO ADD CONSTRAINT PK_VERSAO_HISTORICO PRIMARY KEY (IDVERSAOHISTORICO) ");

			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste01

}
