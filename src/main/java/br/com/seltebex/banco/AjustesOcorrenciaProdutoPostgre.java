/*
 * Reshapes the PostgreSQL schema around OCORRENCIAPRODUTO and the PRODUTOOCORRENCIA table whose
 * foreign key points to it. All of the work runs from the constructor over one auto-commit
 * connection and one shared Statement. The steps rename that foreign key, rebuild IDCLIENTE, both
 * user-id columns and both ends of the key as VARCHAR(36) through temporary copies, restore the
 * primary key, and finally add the foreign key and unique keys. Each step catches and prints its
 * own errors. Unlike the MULTIPLICADORPRODUTO adjustments, no flags are kept, and ajuste07 tries
 * the foreign key on every run.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

public class AjustesOcorrenciaProdutoPostgre {

	/**
	 * The whole job runs at construction. Failures while opening the connection or the statement
	 * are printed and swallowed, so the caller never gets an exception.
	 */
	public AjustesOcorrenciaProdutoPostgre(String usuarioBd, String senhaBd, String urlBd, String bdTipo, Double versaoBanco) {
		try (Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd, senhaBd, urlBd, bdTipo);) {
			conexao.setAutoCommit(true);

			try (Statement stmt = conexao.createStatement();) {
				ajuste01(stmt);
				ajuste02(stmt);

				ajuste03(stmt);
				ajuste04(stmt);

				// ajuste05 must come before ajuste06, because it drops the foreign key that
				// references OCORRENCIAPRODUTO.IDOCORRENCIAPRODUTO. While that key exists,
				// PostgreSQL refuses to drop the column.
				ajuste05(stmt);
				ajuste06(stmt);

				// Runs last because the foreign key it adds needs the primary key that ajuste06
				// recreates.
				ajuste07(stmt, versaoBanco);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (RuntimeException re) {
			re.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the foreign key with one named FK_PRODOCORR_OCORRPROD, the name that ajuste05 drops
	 * and ajuste07 adds, so this step has to run first.
	 */
	private void ajuste01(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE PRODUTOOCORRENCIA DROP CONSTRAINT FK_PRODUTOOCORRENCIA_OCORRENCIAPRODUTO ");
			stmt.addBatch("ALTER TABLE PRODUTOOCORRENCIA ADD CONSTRAINT FK_PRODOCORR_OCORRPROD FOREIGN KEY (IDOCORRENCIAPRODUTO) REFERENCES OCORRENCIAPRODUTO(IDOCORRENCIAPRODUTO) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retypes IDCLIENTE to VARCHAR(36) through the temporary IDCLIENTE2. Dropping the original
	 * also drops any constraint that included it, so both unique keys in ajuste07 are built on the
	 * new column.
	 */
	private void ajuste02(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO ADD COLUMN IDCLIENTE2 VARCHAR(36) ");
			stmt.addBatch("UPDATE OCORRENCIAPRODUTO SET IDCLIENTE2 = IDCLIENTE ");
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO DROP COLUMN IDCLIENTE ");
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO ADD COLUMN IDCLIENTE VARCHAR(36) ");
			stmt.addBatch("UPDATE OCORRENCIAPRODUTO SET IDCLIENTE = IDCLIENTE2 ");
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO DROP COLUMN IDCLIENTE2 ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same copy-out, drop, re-add and copy-back sequence as ajuste02, applied to IDUSUARIOCRIADOR.
	 */
	private void ajuste03(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO ADD COLUMN IDUSUARIOCRIADOR2 VARCHAR(36) ");
			stmt.addBatch("UPDATE OCORRENCIAPRODUTO SET IDUSUARIOCRIADOR2 = IDUSUARIOCRIADOR ");
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO DROP COLUMN IDUSUARIOCRIADOR ");
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO ADD COLUMN IDUSUARIOCRIADOR VARCHAR(36) ");
			stmt.addBatch("UPDATE OCORRENCIAPRODUTO SET IDUSUARIOCRIADOR = IDUSUARIOCRIADOR2 ");
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO DROP COLUMN IDUSUARIOCRIADOR2 ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same sequence again, applied to IDUSUARIOATUALIZADOR.
	 */
	private void ajuste04(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO ADD COLUMN IDUSUARIOATUALIZADOR2 VARCHAR(36) ");
			stmt.addBatch("UPDATE OCORRENCIAPRODUTO SET IDUSUARIOATUALIZADOR2 = IDUSUARIOATUALIZADOR ");
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO DROP COLUMN IDUSUARIOATUALIZADOR ");
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO ADD COLUMN IDUSUARIOATUALIZADOR VARCHAR(36) ");
			stmt.addBatch("UPDATE OCORRENCIAPRODUTO SET IDUSUARIOATUALIZADOR = IDUSUARIOATUALIZADOR2 ");
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO DROP COLUMN IDUSUARIOATUALIZADOR2 ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the renamed foreign key before rebuilding the referencing column, and ajuste07 adds it
	 * back afterwards.
	 */
	private void ajuste05(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE PRODUTOOCORRENCIA DROP CONSTRAINT FK_PRODOCORR_OCORRPROD ");
			stmt.addBatch("ALTER TABLE PRODUTOOCORRENCIA ADD COLUMN IDOCORRENCIAPRODUTO2 VARCHAR(36) ");
			stmt.addBatch("UPDATE PRODUTOOCORRENCIA SET IDOCORRENCIAPRODUTO2 = IDOCORRENCIAPRODUTO ");
			stmt.addBatch("ALTER TABLE PRODUTOOCORRENCIA DROP COLUMN IDOCORRENCIAPRODUTO ");
			stmt.addBatch("ALTER TABLE PRODUTOOCORRENCIA ADD COLUMN IDOCORRENCIAPRODUTO VARCHAR(36) ");
			stmt.addBatch("UPDATE PRODUTOOCORRENCIA SET IDOCORRENCIAPRODUTO = IDOCORRENCIAPRODUTO2 ");
			stmt.addBatch("ALTER TABLE PRODUTOOCORRENCIA DROP COLUMN IDOCORRENCIAPRODUTO2 ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void ajuste06(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO ADD COLUMN IDOCORRENCIAPRODUTO2 VARCHAR(36) ");
			stmt.addBatch("UPDATE OCORRENCIAPRODUTO SET IDOCORRENCIAPRODUTO2 = IDOCORRENCIAPRODUTO ");
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO DROP COLUMN IDOCORRENCIAPRODUTO ");
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO ADD COLUMN IDOCORRENCIAPRODUTO VARCHAR(36) ");
			stmt.addBatch("UPDATE OCORRENCIAPRODUTO SET IDOCORRENCIAPRODUTO = IDOCORRENCIAPRODUTO2 ");
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO DROP COLUMN IDOCORRENCIAPRODUTO2 ");
			// The old primary key went away with the dropped column, so it is added again. This
			// fails if the copied ids contain nulls or duplicates.
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO ADD CONSTRAINT PK_OCORRENCIAPRODUTO PRIMARY KEY (IDOCORRENCIAPRODUTO) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the last check reads versaoBanco. The foreign key and AK_OCORRENCIAPRODUTO_01 are tried
	 * on every run, and if the constraint already exists or rows conflict, the error is only
	 * printed.
	 */
	private void ajuste07(Statement stmt, Double versaoBanco) {
		try {
			stmt.addBatch("ALTER TABLE PRODUTOOCORRENCIA ADD CONSTRAINT FK_PRODOCORR_OCORRPROD FOREIGN KEY (IDOCORRENCIAPRODUTO) REFERENCES OCORRENCIAPRODUTO(IDOCORRENCIAPRODUTO) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO ADD CONSTRAINT AK_OCORRENCIAPRODUTO_01 UNIQUE (DESCRICAO, IDCLIENTE) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The test is strictly greater, so at versaoBanco 1.171 this step is skipped and at 1.172
		// the key is added. A null versaoBanco throws here, after the two unconditional steps have
		// run, and the constructor's inner catch prints it.
		if (versaoBanco > 1.171) {
			try {
				stmt.addBatch("ALTER TABLE OCORRENCIAPRODUTO ADD CONSTRAINT AK_OCORRENCIAPRODUTO_02 UNIQUE (CODIGO, IDCLIENTE) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
