/*
 * Reshapes the PostgreSQL schema around MULTIPLICADORPRODUTO and the ENTRADAPRODUTO and
 * SAIDAPRODUTO tables that point to it. All of the work runs from the constructor over one
 * auto-commit connection and one shared Statement. The steps run in a fixed order: rename both
 * foreign keys, rebuild the key and IDCLIENTE columns as VARCHAR(36) through temporary copies,
 * restore the primary key, and then let ajuste07 add keys back by version and by the two flags.
 * Steps one to six each catch and print their own errors, so a failing batch does not stop the
 * steps after it.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

public class AjustesMultiplicadorProdutoPostgre {

	// Set when ajuste04 or ajuste05 has dropped its foreign key, so ajuste07 puts it back.
	private boolean fkEntradaRemovida;
	private boolean fkSaidaRemovida;

	/**
	 * The whole job runs at construction, and the object only holds the two flags afterwards.
	 * Try-with-resources closes the statement before the connection. A failure while opening
	 * either one is printed and swallowed, so the caller never gets an exception.
	 */
	public AjustesMultiplicadorProdutoPostgre(String usuarioBd, String senhaBd, String urlBd, String bdTipo, Double versaoBanco) {
		try (Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd, senhaBd, urlBd, bdTipo);) {
			conexao.setAutoCommit(true);

			try (Statement stmt = conexao.createStatement();) {
				ajuste01(stmt);
				ajuste02(stmt);

				ajuste03(stmt);
				// ajuste04 and ajuste05 drop the foreign keys that reference
				// MULTIPLICADORPRODUTO.IDMULTIPLICADORPRODUTO. PostgreSQL refuses to drop a column
				// that another table's foreign key depends on, so both must run before ajuste06.
				ajuste04(stmt);

				ajuste05(stmt);
				ajuste06(stmt);

				// Must follow ajuste06, because a foreign key can only reference a column that has
				// a primary key or unique constraint, and ajuste06 recreates that key.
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
	 * Swaps the ENTRADAPRODUTO foreign key for an identical one named FK_ENTPROD_MULTPROD, which
	 * is the name ajuste04 drops and ajuste07 adds.
	 */
	private void ajuste01(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE ENTRADAPRODUTO DROP CONSTRAINT FK_ENTRADAPRODUTO_MULTIPLICADORPRODUTO ");
			stmt.addBatch("ALTER TABLE ENTRADAPRODUTO ADD CONSTRAINT FK_ENTPROD_MULTPROD FOREIGN KEY (IDMULTIPLICADORPRODUTO) REFERENCES MULTIPLICADORPRODUTO(IDMULTIPLICADORPRODUTO) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same swap for SAIDAPRODUTO, giving the FK_SAIPROD_MULTPROD name that ajuste05 and ajuste07
	 * use.
	 */
	private void ajuste02(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE SAIDAPRODUTO DROP CONSTRAINT FK_SAIDAPRODUTO_MULTIPLICADORPRODUTO ");
			stmt.addBatch("ALTER TABLE SAIDAPRODUTO ADD CONSTRAINT FK_SAIPROD_MULTPROD FOREIGN KEY (IDMULTIPLICADORPRODUTO) REFERENCES MULTIPLICADORPRODUTO(IDMULTIPLICADORPRODUTO) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retypes IDCLIENTE to VARCHAR(36) by copying it out to IDCLIENTE2, dropping and re-adding
	 * IDCLIENTE, then copying it back, which leaves the column last in the table. A value longer
	 * than 36 characters makes the first UPDATE fail. Dropping IDCLIENTE also drops any constraint
	 * that included it, so the unique key in ajuste07 is built on the new column.
	 */
	private void ajuste03(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE MULTIPLICADORPRODUTO ADD COLUMN IDCLIENTE2 VARCHAR(36) ");
			stmt.addBatch("UPDATE MULTIPLICADORPRODUTO SET IDCLIENTE2 = IDCLIENTE ");
			stmt.addBatch("ALTER TABLE MULTIPLICADORPRODUTO DROP COLUMN IDCLIENTE ");
			stmt.addBatch("ALTER TABLE MULTIPLICADORPRODUTO ADD COLUMN IDCLIENTE VARCHAR(36) ");
			stmt.addBatch("UPDATE MULTIPLICADORPRODUTO SET IDCLIENTE = IDCLIENTE2 ");
			stmt.addBatch("ALTER TABLE MULTIPLICADORPRODUTO DROP COLUMN IDCLIENTE2 ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same copy-out and copy-back retype as ajuste03, applied to
	 * ENTRADAPRODUTO.IDMULTIPLICADORPRODUTO, once FK_ENTPROD_MULTPROD is gone.
	 */
	private void ajuste04(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE ENTRADAPRODUTO DROP CONSTRAINT FK_ENTPROD_MULTPROD ");
			stmt.addBatch("ALTER TABLE ENTRADAPRODUTO ADD COLUMN IDMULTIPLICADORPRODUTO2 VARCHAR(36) ");
			stmt.addBatch("UPDATE ENTRADAPRODUTO SET IDMULTIPLICADORPRODUTO2 = IDMULTIPLICADORPRODUTO ");
			stmt.addBatch("ALTER TABLE ENTRADAPRODUTO DROP COLUMN IDMULTIPLICADORPRODUTO ");
			stmt.addBatch("ALTER TABLE ENTRADAPRODUTO ADD COLUMN IDMULTIPLICADORPRODUTO VARCHAR(36) ");
			stmt.addBatch("UPDATE ENTRADAPRODUTO SET IDMULTIPLICADORPRODUTO = IDMULTIPLICADORPRODUTO2 ");
			stmt.addBatch("ALTER TABLE ENTRADAPRODUTO DROP COLUMN IDMULTIPLICADORPRODUTO2 ");
			stmt.executeBatch();
			// Reached only when executeBatch returns without throwing. After a failed batch the
			// flag stays false, and ajuste07 then restores this key only for versions above 1.269.
			fkEntradaRemovida = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void ajuste05(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE SAIDAPRODUTO DROP CONSTRAINT FK_SAIPROD_MULTPROD ");
			stmt.addBatch("ALTER TABLE SAIDAPRODUTO ADD COLUMN IDMULTIPLICADORPRODUTO2 VARCHAR(36) ");
			stmt.addBatch("UPDATE SAIDAPRODUTO SET IDMULTIPLICADORPRODUTO2 = IDMULTIPLICADORPRODUTO ");
			stmt.addBatch("ALTER TABLE SAIDAPRODUTO DROP COLUMN IDMULTIPLICADORPRODUTO ");
			stmt.addBatch("ALTER TABLE SAIDAPRODUTO ADD COLUMN IDMULTIPLICADORPRODUTO VARCHAR(36) ");
			stmt.addBatch("UPDATE SAIDAPRODUTO SET IDMULTIPLICADORPRODUTO = IDMULTIPLICADORPRODUTO2 ");
			stmt.addBatch("ALTER TABLE SAIDAPRODUTO DROP COLUMN IDMULTIPLICADORPRODUTO2 ");
			stmt.executeBatch();
			// As in ajuste04, a failed batch leaves the flag false, so this key comes back only
			// above version 1.278.
			fkSaidaRemovida = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void ajuste06(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE MULTIPLICADORPRODUTO ADD COLUMN IDMULTIPLICADORPRODUTO2 VARCHAR(36) ");
			stmt.addBatch("UPDATE MULTIPLICADORPRODUTO SET IDMULTIPLICADORPRODUTO2 = IDMULTIPLICADORPRODUTO ");
			stmt.addBatch("ALTER TABLE MULTIPLICADORPRODUTO DROP COLUMN IDMULTIPLICADORPRODUTO ");
			stmt.addBatch("ALTER TABLE MULTIPLICADORPRODUTO ADD COLUMN IDMULTIPLICADORPRODUTO VARCHAR(36) ");
			stmt.addBatch("UPDATE MULTIPLICADORPRODUTO SET IDMULTIPLICADORPRODUTO = IDMULTIPLICADORPRODUTO2 ");
			stmt.addBatch("ALTER TABLE MULTIPLICADORPRODUTO DROP COLUMN IDMULTIPLICADORPRODUTO2 ");
			// Dropping the old IDMULTIPLICADORPRODUTO column removes its primary key too, so the
			// key is added again on the rebuilt column. Adding it fails if the copied ids contain
			// nulls or duplicates.
			stmt.addBatch("ALTER TABLE MULTIPLICADORPRODUTO ADD CONSTRAINT PK_MULTIPLICADORPRODUTO PRIMARY KEY (IDMULTIPLICADORPRODUTO) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void ajuste07(Statement stmt, Double versaoBanco) {
		// Each version check is independent, and the checks need not be in ascending order. A null
		// versaoBanco throws on unboxing here, outside any try, and lands in the constructor's
		// catch. A foreign key dropped by ajuste04 or ajuste05 is put back at any version.
		if (versaoBanco > 1.269 || fkEntradaRemovida) {
			try {
				stmt.addBatch("ALTER TABLE ENTRADAPRODUTO ADD CONSTRAINT FK_ENTPROD_MULTPROD FOREIGN KEY (IDMULTIPLICADORPRODUTO) REFERENCES MULTIPLICADORPRODUTO(IDMULTIPLICADORPRODUTO) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.278 || fkSaidaRemovida) {
			try {
				stmt.addBatch("ALTER TABLE SAIDAPRODUTO ADD CONSTRAINT FK_SAIPROD_MULTPROD FOREIGN KEY (IDMULTIPLICADORPRODUTO) REFERENCES MULTIPLICADORPRODUTO(IDMULTIPLICADORPRODUTO) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// This check uses the version alone, with no flag. At versaoBanco 1.277 the ENTRADAPRODUTO
		// key and this unique key are added, while the SAIDAPRODUTO key needs a version above
		// 1.278 or fkSaidaRemovida. Adding fails if two rows share a non-null CODIGOBARRAS and
		// IDCLIENTE pair.
		if (versaoBanco > 1.276) {
			try {
				stmt.addBatch("ALTER TABLE MULTIPLICADORPRODUTO ADD CONSTRAINT AK_MULTIPLICADORPRODUTO_03 UNIQUE (CODIGOBARRAS, IDCLIENTE) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
