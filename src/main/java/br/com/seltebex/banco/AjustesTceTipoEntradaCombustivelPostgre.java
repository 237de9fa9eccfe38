/*
 * Reworks TCE_TIPOENTRADACOMBUSTIVEL and the TIPOMOVIMENTACAO column that references it. It
 * renames a unique key and a foreign key, moves the description into a DESCRICAO column, and
 * rebuilds both ends of the reference as VARCHAR(36). The constructor runs six steps in a fixed
 * order on one auto-commit Statement, each as its own batch. A failed batch is printed without
 * stopping the steps after it.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

public class AjustesTceTipoEntradaCombustivelPostgre {

	public AjustesTceTipoEntradaCombustivelPostgre(String usuarioBd, String senhaBd, String urlBd, String bdTipo) {

		// Failures while connecting skip every step and are printed by the outer catch blocks.
		try (		Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd,  senhaBd, urlBd, bdTipo)){

			conexao.setAutoCommit(true);
	
			try (Statement stmt = conexao.createStatement()) {
				
				// ajuste04 must remove the foreign key before ajuste05 drops the referenced key
				// column, and ajuste06 re-adds that key once the primary key exists again.
				ajuste01(stmt);
				ajuste02(stmt);
				ajuste03(stmt);
				ajuste04(stmt);
				ajuste05(stmt);
				ajuste06(stmt);
				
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

	private void ajuste01(Statement stmt) {
		
		try {
			
			// Replaces the unique key with one under a shorter name over the same pair of columns.
			// If the old name no longer exists, the drop fails and executeBatch throws.
			stmt.addBatch("ALTER TABLE TCE_TIPOENTRADACOMBUSTIVEL DROP CONSTRAINT AK_TCE_TIPOENTRADACOMBUSTIVEL_01 ");
			stmt.addBatch("ALTER TABLE TCE_TIPOENTRADACOMBUSTIVEL ADD CONSTRAINT AK_TCE_TIPOENTCOMBUSTIVEL_01 UNIQUE (IDTIPOENTRADACOMBUSTIVEL, UFTCE) ") ;
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}

	/**
	 * Copies DESCRICAOTIPOENTRADACOMBUSTIVEL into a new DESCRICAO column and drops the old one.
	 * The final NOT NULL fails if any row had no description, and a second run fails at once
	 * because DESCRICAO already exists.
	 */
	private void ajuste02(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TCE_TIPOENTRADACOMBUSTIVEL ADD COLUMN DESCRICAO VARCHAR(100) ");
			stmt.addBatch("UPDATE TCE_TIPOENTRADACOMBUSTIVEL SET DESCRICAO = DESCRICAOTIPOENTRADACOMBUSTIVEL ");
			stmt.addBatch("ALTER TABLE TCE_TIPOENTRADACOMBUSTIVEL DROP COLUMN DESCRICAOTIPOENTRADACOMBUSTIVEL ");
			stmt.addBatch("ALTER TABLE TCE_TIPOENTRADACOMBUSTIVEL ALTER COLUMN DESCRICAO SET NOT NULL ") ;
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
	
	/**
	 * Renames the foreign key by dropping it and recreating it on the same columns.
	 */
	private void ajuste03(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP CONSTRAINT FK_TIPOMOVIMENTACAO_TCE_TIPOENTRADACOMBUSTIVEL ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD CONSTRAINT FK_TPMOVI_TCE_TPENTCOMB FOREIGN KEY (TIPOENTRADA) REFERENCES TCE_TIPOENTRADACOMBUSTIVEL(IDTCETIPOENTRADACOMBUSTIVEL) ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}

	/**
	 * Drops the renamed foreign key again and then rebuilds TIPOENTRADA as VARCHAR(36) through
	 * TIPOENTRADA2. The key must be gone before ajuste05 drops the column it points to.
	 */
	private void ajuste04(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP CONSTRAINT FK_TPMOVI_TCE_TPENTCOMB ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD COLUMN TIPOENTRADA2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TIPOMOVIMENTACAO SET TIPOENTRADA2 = TIPOENTRADA ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP COLUMN TIPOENTRADA ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD COLUMN TIPOENTRADA VARCHAR(36) ") ;
			stmt.addBatch("UPDATE TIPOMOVIMENTACAO SET TIPOENTRADA = TIPOENTRADA2 ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP COLUMN TIPOENTRADA2 ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
	
	/**
	 * Rebuilds the key column the same way. Dropping it removes the old primary key, so
	 * PK_TCE_TIPOENTRADACOMBUSTIVEL is added back, and that fails on null or repeated values.
	 */
	private void ajuste05(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TCE_TIPOENTRADACOMBUSTIVEL ADD COLUMN IDTCETIPOENTRADACOMBUSTIVEL2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_TIPOENTRADACOMBUSTIVEL SET IDTCETIPOENTRADACOMBUSTIVEL2 = IDTCETIPOENTRADACOMBUSTIVEL ");
			stmt.addBatch("ALTER TABLE TCE_TIPOENTRADACOMBUSTIVEL DROP COLUMN IDTCETIPOENTRADACOMBUSTIVEL ");
			stmt.addBatch("ALTER TABLE TCE_TIPOENTRADACOMBUSTIVEL ADD COLUMN IDTCETIPOENTRADACOMBUSTIVEL VARCHAR(36) ") ;
			stmt.addBatch("UPDATE TCE_TIPOENTRADACOMBUSTIVEL SET IDTCETIPOENTRADACOMBUSTIVEL = IDTCETIPOENTRADACOMBUSTIVEL2 ");
			stmt.addBatch("ALTER TABLE TCE_TIPOENTRADACOMBUSTIVEL DROP COLUMN IDTCETIPOENTRADACOMBUSTIVEL2 ");
			stmt.addBatch("ALTER TABLE TCE_TIPOENTRADACOMBUSTIVEL ADD CONSTRAINT PK_TCE_TIPOENTRADACOMBUSTIVEL PRIMARY KEY (IDTCETIPOENTRADACOMBUSTIVEL) ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
	
	/**
	 * Recreates the key dropped in ajuste04 now that both columns are VARCHAR(36). Any TIPOENTRADA
	 * value with no matching id makes it fail.
	 */
	private void ajuste06(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD CONSTRAINT FK_TPMOVI_TCE_TPENTCOMB FOREIGN KEY (TIPOENTRADA) REFERENCES TCE_TIPOENTRADACOMBUSTIVEL(IDTCETIPOENTRADACOMBUSTIVEL) ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
}
