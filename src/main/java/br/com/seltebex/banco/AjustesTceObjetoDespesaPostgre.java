/*
 * Converts the key and reference columns of TCE_OBJETODESPESA, and PRODUTO's reference to it, to
 * VARCHAR(36). It then restores the primary key and PRODUTO's foreign key and, when the schema
 * version is high enough, adds a unique key. The constructor opens one auto-commit connection and
 * a single Statement, and runs the private steps on it in a fixed order, each step as one JDBC
 * batch. A failed batch is printed and the next step still runs.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

public class AjustesTceObjetoDespesaPostgre {

	/**
	 * All the work runs inside the constructor. The try-with-resources closes the Statement and
	 * then the connection, whatever the outcome.
	 */
	public AjustesTceObjetoDespesaPostgre(String usuarioBd, String senhaBd, String urlBd, String bdTipo , Double versaoBanco) {

		// If getting the connection fails, the outer catch blocks handle it and no step runs.
		try (		Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd,  senhaBd, urlBd, bdTipo)){

			// No commit or rollback is issued anywhere, so auto-commit alone decides what persists
			// when a step fails partway.
			conexao.setAutoCommit(true);
	
			try (Statement stmt = conexao.createStatement()) {
				
				// Order matters. ajuste04 must drop PRODUTO's foreign key before ajuste05 drops
				// the referenced column, and ajuste06 can recreate that key only after ajuste05
				// has put the primary key back.
				ajuste01(stmt);
				ajuste02(stmt);
				ajuste03(stmt);
				ajuste04(stmt);
				ajuste05(stmt);
				ajuste06(stmt, versaoBanco);
				
			} // end try			
			catch (Exception e) {
				e.printStackTrace();
			}
			
		} // end try
		catch (RuntimeException re) {
			re.printStackTrace();
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try

		return;
	}

	/**
	 * Rebuilds IDCLIENTE as VARCHAR(36) through a temporary IDCLIENTE2: copy out, drop, re-add,
	 * copy back, drop the copy. The column ends up last in the table and loses any index,
	 * constraint or NOT NULL it had. A value longer than 36 characters makes a copy UPDATE fail.
	 */
	private void ajuste01(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD COLUMN IDCLIENTE2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_OBJETODESPESA SET IDCLIENTE2 = IDCLIENTE ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP COLUMN IDCLIENTE ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD COLUMN IDCLIENTE VARCHAR(36) ") ;
			stmt.addBatch("UPDATE TCE_OBJETODESPESA SET IDCLIENTE = IDCLIENTE2 ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP COLUMN IDCLIENTE2 ");
			// If a statement fails, executeBatch throws, the catch below prints it, and the
			// constructor goes on to the next step.
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}

	/**
	 * Same rebuild as ajuste01, applied to IDUSUARIOCRIADOR.
	 */
	private void ajuste02(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD COLUMN IDUSUARIOCRIADOR2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_OBJETODESPESA SET IDUSUARIOCRIADOR2 = IDUSUARIOCRIADOR ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP COLUMN IDUSUARIOCRIADOR ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD COLUMN IDUSUARIOCRIADOR VARCHAR(36) ") ;
			stmt.addBatch("UPDATE TCE_OBJETODESPESA SET IDUSUARIOCRIADOR = IDUSUARIOCRIADOR2 ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP COLUMN IDUSUARIOCRIADOR2 ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
	
	/**
	 * Same rebuild, applied to IDUSUARIOATUALIZADOR.
	 */
	private void ajuste03(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD COLUMN IDUSUARIOATUALIZADOR2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_OBJETODESPESA SET IDUSUARIOATUALIZADOR2 = IDUSUARIOATUALIZADOR ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP COLUMN IDUSUARIOATUALIZADOR ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD COLUMN IDUSUARIOATUALIZADOR VARCHAR(36) ") ;
			stmt.addBatch("UPDATE TCE_OBJETODESPESA SET IDUSUARIOATUALIZADOR = IDUSUARIOATUALIZADOR2 ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP COLUMN IDUSUARIOATUALIZADOR2 ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
	
	private void ajuste04(Statement stmt) {
		
		try {
			
			// PostgreSQL will not drop a column that another table's foreign key references unless
			// CASCADE is given. ajuste05 drops that referenced column, so this foreign key has to
			// go first.
			stmt.addBatch("ALTER TABLE PRODUTO DROP CONSTRAINT FK_PRODUTO_TCE_OBJETODESPESA ");
			stmt.addBatch("ALTER TABLE PRODUTO ADD COLUMN IDTCEOBJETODESPESA2 VARCHAR(36) ");
			stmt.addBatch("UPDATE PRODUTO SET IDTCEOBJETODESPESA2 = IDTCEOBJETODESPESA ");
			stmt.addBatch("ALTER TABLE PRODUTO DROP COLUMN IDTCEOBJETODESPESA ");
			stmt.addBatch("ALTER TABLE PRODUTO ADD COLUMN IDTCEOBJETODESPESA VARCHAR(36) ") ;
			stmt.addBatch("UPDATE PRODUTO SET IDTCEOBJETODESPESA = IDTCEOBJETODESPESA2 ");
			stmt.addBatch("ALTER TABLE PRODUTO DROP COLUMN IDTCEOBJETODESPESA2 ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
	
	/**
	 * Rebuilds the table's own key column. Dropping it also removes the old primary key, so the
	 * last statement adds PK_TCE_OBJETODESPESA again, and that statement fails if the copied
	 * values contain nulls or duplicates.
	 */
	private void ajuste05(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD COLUMN IDTCEOBJETODESPESA2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_OBJETODESPESA SET IDTCEOBJETODESPESA2 = IDTCEOBJETODESPESA ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP COLUMN IDTCEOBJETODESPESA ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD COLUMN IDTCEOBJETODESPESA VARCHAR(36) ") ;
			stmt.addBatch("UPDATE TCE_OBJETODESPESA SET IDTCEOBJETODESPESA = IDTCEOBJETODESPESA2 ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP COLUMN IDTCEOBJETODESPESA2 ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD CONSTRAINT PK_TCE_OBJETODESPESA PRIMARY KEY (IDTCEOBJETODESPESA) ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
	
	private void ajuste06(Statement stmt, Double versaoBanco) {
		
		try {
			
			// After the rebuilds both sides are VARCHAR(36), so the foreign key can be added. It
			// fails if any PRODUTO row holds an IDTCEOBJETODESPESA with no match.
			stmt.addBatch("ALTER TABLE PRODUTO ADD CONSTRAINT FK_PRODUTO_TCE_OBJETODESPESA FOREIGN KEY (IDTCEOBJETODESPESA) REFERENCES TCE_OBJETODESPESA(IDTCEOBJETODESPESA) ") ;
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
		
		// The test is strictly greater, so 1.162 skips the unique key and 1.17 adds it. This runs
		// even if the foreign key batch failed. A null versaoBanco throws on unboxing outside any
		// local try, and the constructor's catch handles it.
		if ( versaoBanco > 1.162) {
			
			try {
				
				stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD CONSTRAINT AK_TCE_OBJETODESPESA_02 UNIQUE (CODIGO, IDCLIENTE) ") ;
				stmt.executeBatch();		
				
			} // end try
			catch (Exception e) {
				e.printStackTrace();
			} // end try		
		
		}
		
	}

}
