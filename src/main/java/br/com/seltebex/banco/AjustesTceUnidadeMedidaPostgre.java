/*
 * Rebuilds the UNIDADERELACIONADA column of UNIDADE and the IDTCEUNIDADEMEDIDA key of
 * TCE_UNIDADEMEDIDA as VARCHAR(36) columns on PostgreSQL, keeping their values, then restores the
 * key and the link between the two tables. The constructor does all the work on one auto-committed
 * connection. It calls three steps in the order the constraints demand: drop the foreign key and
 * rebuild UNIDADERELACIONADA, rebuild the referenced key, then recreate the foreign key.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Classe para ajustes tabela TCE_UNIDADEMEDIDA
 */
public class AjustesTceUnidadeMedidaPostgre {

	public AjustesTceUnidadeMedidaPostgre(String usuarioBd, String senhaBd, String urlBd, String bdTipo) {
		try (Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd, senhaBd, urlBd, bdTipo)) {
			conexao.setAutoCommit(true);
			try (Statement stmt = conexao.createStatement()) {
				// Each step catches and prints its own exceptions, so one failing step does not
				// stop the next; the catches here only see failures opening the connection,
				// switching auto-commit, or creating or closing the statement.
				this.ajuste01(stmt);
				this.ajuste02(stmt);
				this.ajuste03(stmt);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (RuntimeException re) {
			re.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM Construtor

	// tabela UNIDADE
	private void ajuste01(Statement stmt) {
		try {
			// The foreign key has to go first: PostgreSQL refuses to drop IDTCEUNIDADEMEDIDA in
			// ajuste02 while this constraint references it.
			stmt.addBatch("ALTER TABLE UNIDADE DROP CONSTRAINT FK_UNIDADE_TCE_UNIDADEMEDIDA ");
			
			// Copy to a temporary column, drop the original, re-add it as VARCHAR(36) and copy
			// back; the values survive and the column ends up with the new type at the end of the
			// table's column list.
			stmt.addBatch("ALTER TABLE UNIDADE ADD COLUMN UNIDADERELACIONADA2 VARCHAR(36) ");
			stmt.addBatch("UPDATE UNIDADE SET UNIDADERELACIONADA2 = UNIDADERELACIONADA ");
			stmt.addBatch("ALTER TABLE UNIDADE DROP COLUMN UNIDADERELACIONADA ");
			
			stmt.addBatch("ALTER TABLE UNIDADE ADD COLUMN UNIDADERELACIONADA VARCHAR(36) ");
			stmt.addBatch("UPDATE UNIDADE SET UNIDADERELACIONADA = UNIDADERELACIONADA2 ");
			stmt.addBatch("ALTER TABLE UNIDADE DROP COLUMN UNIDADERELACIONADA2 ");
			
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste01

	// tabela TCE_UNIDADEMEDIDA
	private void ajuste02(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE TCE_UNIDADEMEDIDA ADD COLUMN IDTCEUNIDADEMEDIDA2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_UNIDADEMEDIDA SET IDTCEUNIDADEMEDIDA2 = IDTCEUNIDADEMEDIDA ");
			// Dropping the column also drops the primary key built on it, which is why
			// PK_TCE_UNIDADEMEDIDA is created again once the values are back.
			stmt.addBatch("ALTER TABLE TCE_UNIDADEMEDIDA DROP COLUMN IDTCEUNIDADEMEDIDA ");
			
			stmt.addBatch("ALTER TABLE TCE_UNIDADEMEDIDA ADD COLUMN IDTCEUNIDADEMEDIDA VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_UNIDADEMEDIDA SET IDTCEUNIDADEMEDIDA = IDTCEUNIDADEMEDIDA2 ");
			stmt.addBatch("ALTER TABLE TCE_UNIDADEMEDIDA DROP COLUMN IDTCEUNIDADEMEDIDA2 ");
			
			stmt.addBatch("ALTER TABLE TCE_UNIDADEMEDIDA ADD CONSTRAINT PK_TCE_UNIDADEMEDIDA PRIMARY KEY (IDTCEUNIDADEMEDIDA) ");
			
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste02

	// tabela UNIDADE
	private void ajuste03(Statement stmt) {
		try {
			// Runs only after ajuste02, because the referenced column must carry the primary key
			// again for PostgreSQL to accept the foreign key.
			stmt.addBatch("ALTER TABLE UNIDADE ADD CONSTRAINT FK_UNIDADE_TCE_UNIDADEMEDIDA FOREIGN KEY (UNIDADERELACIONADA) "
					+ "REFERENCES TCE_UNIDADEMEDIDA(IDTCEUNIDADEMEDIDA) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste03

}
