/*
 * Rebuilds the client, user and key columns of UNIDADE and the CODIGOUNIDADEFORNECIMENTO column of
 * PRODUTO as VARCHAR(36) on PostgreSQL, keeping their values. It then restores the primary key,
 * the PRODUTO foreign key and the unique constraints. The constructor runs six steps on one
 * auto-committed Statement; each step prints and swallows its own errors. The fkRemovida flag
 * carries the outcome of ajuste04 into ajuste06, which uses it together with versaoBanco to decide
 * whether the foreign key is recreated.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Classe para ajustes tabela UNIDADE
 */
public class AjustesUnidadePostgre {

	// Set when ajuste04 has dropped FK_PRODUTO_UNIDADE, so ajuste06 puts it back.
	private boolean fkRemovida;

	public AjustesUnidadePostgre(String usuarioBd, String senhaBd, String urlBd, String bdTipo, Double versaoBanco) {
		try (Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd, senhaBd, urlBd, bdTipo)) {
			conexao.setAutoCommit(true);
			try (Statement stmt = conexao.createStatement()) {
				this.ajuste01(stmt);
				this.ajuste02(stmt);
				this.ajuste03(stmt);
				this.ajuste04(stmt);
				this.ajuste05(stmt);
				// A null versaoBanco makes ajuste06 throw NullPointerException at its first
				// comparison, before any constraint is added; the catch below prints it.
				this.ajuste06(stmt, versaoBanco);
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
			// Copy to IDCLIENTE2, drop, re-add as VARCHAR(36), copy back: values are kept while
			// the column type changes and the column moves to the end of the table. ajuste02 and
			// ajuste03 repeat this for the user columns.
			stmt.addBatch("ALTER TABLE UNIDADE ADD COLUMN IDCLIENTE2 VARCHAR(36) ");
			stmt.addBatch("UPDATE UNIDADE SET IDCLIENTE2 = IDCLIENTE ");
			stmt.addBatch("ALTER TABLE UNIDADE DROP COLUMN IDCLIENTE ");

			stmt.addBatch("ALTER TABLE UNIDADE ADD COLUMN IDCLIENTE VARCHAR(36) ");
			stmt.addBatch("UPDATE UNIDADE SET IDCLIENTE = IDCLIENTE2 ");
			stmt.addBatch("ALTER TABLE UNIDADE DROP COLUMN IDCLIENTE2 ");

			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste01

	// tabela UNIDADE
	private void ajuste02(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE UNIDADE ADD COLUMN IDUSUARIOCRIADOR2 VARCHAR(36) ");
			stmt.addBatch("UPDATE UNIDADE SET IDUSUARIOCRIADOR2 = IDUSUARIOCRIADOR ");
			stmt.addBatch("ALTER TABLE UNIDADE DROP COLUMN IDUSUARIOCRIADOR ");

			stmt.addBatch("ALTER TABLE UNIDADE ADD COLUMN IDUSUARIOCRIADOR VARCHAR(36) ");
			stmt.addBatch("UPDATE UNIDADE SET IDUSUARIOCRIADOR = IDUSUARIOCRIADOR2 ");
			stmt.addBatch("ALTER TABLE UNIDADE DROP COLUMN IDUSUARIOCRIADOR2 ");

			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste02

	// tabela UNIDADE
	private void ajuste03(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE UNIDADE ADD COLUMN IDUSUARIOATUALIZADOR2 VARCHAR(36) ");
			stmt.addBatch("UPDATE UNIDADE SET IDUSUARIOATUALIZADOR2 = IDUSUARIOATUALIZADOR ");
			stmt.addBatch("ALTER TABLE UNIDADE DROP COLUMN IDUSUARIOATUALIZADOR ");

			stmt.addBatch("ALTER TABLE UNIDADE ADD COLUMN IDUSUARIOATUALIZADOR VARCHAR(36) ");
			stmt.addBatch("UPDATE UNIDADE SET IDUSUARIOATUALIZADOR = IDUSUARIOATUALIZADOR2 ");
			stmt.addBatch("ALTER TABLE UNIDADE DROP COLUMN IDUSUARIOATUALIZADOR2 ");

			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste03

	// tabela PRODUTO
	private void ajuste04(Statement stmt) {
		try {
			// The foreign key goes first because ajuste05 drops the IDUNIDADE column it
			// references, which PostgreSQL refuses while the key exists.
			stmt.addBatch("ALTER TABLE PRODUTO DROP CONSTRAINT FK_PRODUTO_UNIDADE ");

			stmt.addBatch("ALTER TABLE PRODUTO ADD COLUMN CODIGOUNIDADEFORNECIMENTO2 VARCHAR(36) ");
			stmt.addBatch("UPDATE PRODUTO SET CODIGOUNIDADEFORNECIMENTO2 = CODIGOUNIDADEFORNECIMENTO ");
			stmt.addBatch("ALTER TABLE PRODUTO DROP COLUMN CODIGOUNIDADEFORNECIMENTO ");

			stmt.addBatch("ALTER TABLE PRODUTO ADD COLUMN CODIGOUNIDADEFORNECIMENTO VARCHAR(36) ");
			stmt.addBatch("UPDATE PRODUTO SET CODIGOUNIDADEFORNECIMENTO = CODIGOUNIDADEFORNECIMENTO2 ");
			stmt.addBatch("ALTER TABLE PRODUTO DROP COLUMN CODIGOUNIDADEFORNECIMENTO2 ");

			stmt.executeBatch();
			// Reached only when the whole batch ran without an exception; if it failed, the flag
			// stays false and ajuste06 relies on the version check alone.
			fkRemovida = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste04

	// tabela UNIDADE
	private void ajuste05(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE UNIDADE ADD COLUMN IDUNIDADE2 VARCHAR(36) ");
			stmt.addBatch("UPDATE UNIDADE SET IDUNIDADE2 = IDUNIDADE ");
			// The primary key is dropped with the column, so PK_UNIDADE is added again after the
			// copy back; the PRODUTO foreign key in ajuste06 needs it.
			stmt.addBatch("ALTER TABLE UNIDADE DROP COLUMN IDUNIDADE ");

			stmt.addBatch("ALTER TABLE UNIDADE ADD COLUMN IDUNIDADE VARCHAR(36) ");
			stmt.addBatch("UPDATE UNIDADE SET IDUNIDADE = IDUNIDADE2 ");
			stmt.addBatch("ALTER TABLE UNIDADE DROP COLUMN IDUNIDADE2 ");

			stmt.addBatch("ALTER TABLE UNIDADE ADD CONSTRAINT PK_UNIDADE PRIMARY KEY (IDUNIDADE) ");

			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste05

	private void ajuste06(Statement stmt, Double versaoBanco) {
		// FK de produtos
		if (versaoBanco > 1.131 || fkRemovida) {
			try {
				stmt.addBatch("ALTER TABLE PRODUTO ADD CONSTRAINT FK_PRODUTO_UNIDADE FOREIGN KEY (CODIGOUNIDADEFORNECIMENTO) "
						+ "REFERENCES UNIDADE(IDUNIDADE) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// Attempted on every run whatever the version. Duplicate (SIGLA, IDCLIENTE) pairs or
			// an existing constraint of this name make it fail, and the error is only printed.
			stmt.addBatch("ALTER TABLE UNIDADE ADD CONSTRAINT AK_UNIDADE_01 UNIQUE (SIGLA, IDCLIENTE) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Same strict comparison as above: 1.15 itself skips AK_UNIDADE_02, 1.16 adds it.
		if (versaoBanco > 1.15) {
			try {
				stmt.addBatch("ALTER TABLE UNIDADE ADD CONSTRAINT AK_UNIDADE_02 UNIQUE (CODIGO, IDCLIENTE) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // FIM versaoBanco

	} // FIM ajuste06

}
