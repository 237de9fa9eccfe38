/*
 * Rebuilds the identifier columns of TIPOMOVIMENTACAO as VARCHAR(36) on PostgreSQL while keeping
 * their values, along with the IDTIPOMOVIMENTACAO columns of MOVIMENTOENTRADA and MOVIMENTOSAIDA
 * that point at it. The constructor opens one auto-committed connection and runs nine steps on one
 * Statement. Three rebuild client and user columns, two recreate the movement foreign keys under
 * shorter names, and two drop those keys and rebuild the referencing columns. One more rebuilds
 * the primary key column, and the last recreates the foreign keys plus, depending on versaoBanco,
 * a unique constraint. Each step prints and swallows its own exceptions, so later steps still run
 * after a failure.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Classe para ajustes tabela TIPOMOVIMENTACAO
 */
public class AjustesTipoMovimentacaoPostgre {

	public AjustesTipoMovimentacaoPostgre(String usuarioBd, String senhaBd, String urlBd, String bdTipo, Double versaoBanco) {
		try (Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd, senhaBd, urlBd, bdTipo)) {
			conexao.setAutoCommit(true);
			try (Statement stmt = conexao.createStatement()) {
				this.ajuste01(stmt);
				this.ajuste02(stmt);
				this.ajuste03(stmt);
				this.ajuste04(stmt);
				this.ajuste05(stmt);
				this.ajuste06(stmt);
				this.ajuste07(stmt);
				this.ajuste08(stmt);
				// A null versaoBanco is unboxed by the comparison in ajuste09 outside its try
				// blocks, so the NullPointerException ends up in the catch below after both
				// foreign keys have been attempted.
				this.ajuste09(stmt, versaoBanco);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (RuntimeException re) {
			re.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM Construtor

	// tabela TIPOMOVIMENTACAO
	private void ajuste01(Statement stmt) {
		try {
			// Copy-out, drop, re-add, copy-back, the same sequence as the next two steps: the
			// column keeps its values but is recreated as VARCHAR(36) and moves to the end of the
			// column list.
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD COLUMN IDCLIENTE2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TIPOMOVIMENTACAO SET IDCLIENTE2 = IDCLIENTE ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP COLUMN IDCLIENTE ");

			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD COLUMN IDCLIENTE VARCHAR(36) ");
			stmt.addBatch("UPDATE TIPOMOVIMENTACAO SET IDCLIENTE = IDCLIENTE2 ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP COLUMN IDCLIENTE2 ");

			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste01

	// tabela TIPOMOVIMENTACAO
	private void ajuste02(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD COLUMN IDUSUARIOCRIADOR2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TIPOMOVIMENTACAO SET IDUSUARIOCRIADOR2 = IDUSUARIOCRIADOR ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP COLUMN IDUSUARIOCRIADOR ");

			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD COLUMN IDUSUARIOCRIADOR VARCHAR(36) ");
			stmt.addBatch("UPDATE TIPOMOVIMENTACAO SET IDUSUARIOCRIADOR = IDUSUARIOCRIADOR2 ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP COLUMN IDUSUARIOCRIADOR2 ");

			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste02

	// tabela TIPOMOVIMENTACAO
	private void ajuste03(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD COLUMN IDUSUARIOATUALIZADOR2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TIPOMOVIMENTACAO SET IDUSUARIOATUALIZADOR2 = IDUSUARIOATUALIZADOR ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP COLUMN IDUSUARIOATUALIZADOR ");

			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD COLUMN IDUSUARIOATUALIZADOR VARCHAR(36) ");
			stmt.addBatch("UPDATE TIPOMOVIMENTACAO SET IDUSUARIOATUALIZADOR = IDUSUARIOATUALIZADOR2 ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP COLUMN IDUSUARIOATUALIZADOR2 ");

			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste03

	private void ajuste04(Statement stmt) {
		try {
			// Swaps the long constraint name for FK_MOVIENT_TPMOVI, the name ajuste06 drops by, so
			// this step must run before ajuste06.
			stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP CONSTRAINT FK_MOVIMENTOENTRADA_TIPOMOVIMENTACAO ");
			stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD CONSTRAINT FK_MOVIENT_TPMOVI FOREIGN KEY (IDTIPOMOVIMENTACAO) "
					+ "REFERENCES TIPOMOVIMENTACAO(IDTIPOMOVIMENTACAO) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste04

	private void ajuste05(Statement stmt) {
		try {
			// Same renaming for MOVIMENTOSAIDA, needed before ajuste07 drops FK_MOVISAI_TPMOVI.
			stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA DROP CONSTRAINT FK_MOVIMENTOSAIDA_TIPOMOVIMENTACAO ");
			stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD CONSTRAINT FK_MOVISAI_TPMOVI FOREIGN KEY (IDTIPOMOVIMENTACAO) "
					+ "REFERENCES TIPOMOVIMENTACAO(IDTIPOMOVIMENTACAO) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste05

	// tabela MOVIMENTOENTRADA
	private void ajuste06(Statement stmt) {
		try {
			// Dropping the key here frees TIPOMOVIMENTACAO.IDTIPOMOVIMENTACAO, which ajuste08 can
			// only drop once no foreign key from MOVIMENTOENTRADA or MOVIMENTOSAIDA references it.
			stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP CONSTRAINT FK_MOVIENT_TPMOVI ");
			stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDTIPOMOVIMENTACAO2 VARCHAR(36) ");
			stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDTIPOMOVIMENTACAO2 = IDTIPOMOVIMENTACAO ");
			stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDTIPOMOVIMENTACAO ");
			stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDTIPOMOVIMENTACAO VARCHAR(36) ");
			stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDTIPOMOVIMENTACAO = IDTIPOMOVIMENTACAO2 ");
			stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDTIPOMOVIMENTACAO2 ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste06

	// tabela MOVIMENTOSAIDA
	private void ajuste07(Statement stmt) {
		try {
			// Mirror of ajuste06 for MOVIMENTOSAIDA; after it, neither movement table holds a
			// foreign key to TIPOMOVIMENTACAO.IDTIPOMOVIMENTACAO.
			stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA DROP CONSTRAINT FK_MOVISAI_TPMOVI ");
			stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD COLUMN IDTIPOMOVIMENTACAO2 VARCHAR(36) ");
			stmt.addBatch("UPDATE MOVIMENTOSAIDA SET IDTIPOMOVIMENTACAO2 = IDTIPOMOVIMENTACAO ");
			stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA DROP COLUMN IDTIPOMOVIMENTACAO ");
			stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD COLUMN IDTIPOMOVIMENTACAO VARCHAR(36) ");
			stmt.addBatch("UPDATE MOVIMENTOSAIDA SET IDTIPOMOVIMENTACAO = IDTIPOMOVIMENTACAO2 ");
			stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA DROP COLUMN IDTIPOMOVIMENTACAO2 ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste07

	// tabela TIPOMOVIMENTACAO
	private void ajuste08(Statement stmt) {
		try {
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD COLUMN IDTIPOMOVIMENTACAO2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TIPOMOVIMENTACAO SET IDTIPOMOVIMENTACAO2 = IDTIPOMOVIMENTACAO ");
			// PostgreSQL drops the primary key together with the column, so PK_TIPOMOVIMENTACAO is
			// rebuilt at the end of this batch; the foreign keys in ajuste09 depend on it.
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP COLUMN IDTIPOMOVIMENTACAO ");

			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD COLUMN IDTIPOMOVIMENTACAO VARCHAR(36) ");
			stmt.addBatch("UPDATE TIPOMOVIMENTACAO SET IDTIPOMOVIMENTACAO = IDTIPOMOVIMENTACAO2 ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP COLUMN IDTIPOMOVIMENTACAO2 ");

			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD CONSTRAINT PK_TIPOMOVIMENTACAO PRIMARY KEY (IDTIPOMOVIMENTACAO) ");

			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // FIM ajuste08

	private void ajuste09(Statement stmt, Double versaoBanco) {
		// criacao das FKs
		try {
			// Each foreign key sits in its own try, so a failure on MOVIMENTOENTRADA does not keep
			// the MOVIMENTOSAIDA key from being created. Such a failure could come, for example,
			// from rows whose value has no match in TIPOMOVIMENTACAO.
			stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD CONSTRAINT FK_MOVIENT_TPMOVI FOREIGN KEY (IDTIPOMOVIMENTACAO) "
					+ "REFERENCES TIPOMOVIMENTACAO(IDTIPOMOVIMENTACAO) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD CONSTRAINT FK_MOVISAI_TPMOVI FOREIGN KEY (IDTIPOMOVIMENTACAO) "
					+ "REFERENCES TIPOMOVIMENTACAO(IDTIPOMOVIMENTACAO) ");
			stmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Plain double comparison: versaoBanco 1.2 adds the unique constraint, while 1.183 itself
		// or 1.18 skips it. Creation fails if duplicate (CODIGO, IDCLIENTE) pairs already exist,
		// and the error is only printed.
		if (versaoBanco > 1.183) {
			try {
				stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD CONSTRAINT AK_TIPOMOVIMENTACAO_02 UNIQUE (CODIGO, IDCLIENTE) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // FIM versaoBanco

	} // FIM ajuste09

}
