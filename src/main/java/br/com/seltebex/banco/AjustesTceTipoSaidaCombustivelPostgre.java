/*
 * Renames the foreign key from TIPOMOVIMENTACAO.TIPOSAIDA to TCE_TIPOSAIDACOMBUSTIVEL, rebuilds
 * both columns as VARCHAR(36), and then restores the primary and foreign keys. The constructor
 * runs the four steps in order on one auto-commit Statement. A failed batch is printed and the
 * following step still runs.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

public class AjustesTceTipoSaidaCombustivelPostgre {

	public AjustesTceTipoSaidaCombustivelPostgre(String usuarioBd, String senhaBd, String urlBd, String bdTipo) {

		try (		Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd,  senhaBd, urlBd, bdTipo)){

			conexao.setAutoCommit(true);
	
			try (Statement stmt = conexao.createStatement()) {
				
				// ajuste02 must remove the foreign key before ajuste03 drops the referenced
				// column, and ajuste04 needs the primary key that ajuste03 restores.
				ajuste01(stmt);
				ajuste02(stmt);
				ajuste03(stmt);
				ajuste04(stmt);
				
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
	 * Recreates the foreign key under a shorter name. If the old name is absent, the drop fails
	 * and the batch throws.
	 */
	private void ajuste01(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP CONSTRAINT FK_TIPOMOVIMENTACAO_TCE_TIPOSAIDACOMBUSTIVEL ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD CONSTRAINT FK_TPMOVI_TCE_TPSAICOMB FOREIGN KEY (TIPOSAIDA) REFERENCES TCE_TIPOSAIDACOMBUSTIVEL(IDTCETIPOSAIDACOMBUSTIVEL) ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}

	/**
	 * TIPOSAIDA2 holds the values while TIPOSAIDA is dropped and re-added as VARCHAR(36) at the
	 * end of the table. Values longer than 36 characters make the copy fail.
	 */
	private void ajuste02(Statement stmt) {
		
		try {
		
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP CONSTRAINT FK_TPMOVI_TCE_TPSAICOMB ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD COLUMN TIPOSAIDA2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TIPOMOVIMENTACAO SET TIPOSAIDA2 = TIPOSAIDA ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP COLUMN TIPOSAIDA ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD COLUMN TIPOSAIDA VARCHAR(36) ") ;
			stmt.addBatch("UPDATE TIPOMOVIMENTACAO SET TIPOSAIDA = TIPOSAIDA2 ");
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO DROP COLUMN TIPOSAIDA2 ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
	
	/**
	 * Dropping the id column takes the old primary key with it, hence the final ADD CONSTRAINT.
	 * Nulls or duplicates in the column make that statement fail.
	 */
	private void ajuste03(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TCE_TIPOSAIDACOMBUSTIVEL ADD COLUMN IDTCETIPOSAIDACOMBUSTIVEL2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_TIPOSAIDACOMBUSTIVEL SET IDTCETIPOSAIDACOMBUSTIVEL2 = IDTCETIPOSAIDACOMBUSTIVEL ");
			stmt.addBatch("ALTER TABLE TCE_TIPOSAIDACOMBUSTIVEL DROP COLUMN IDTCETIPOSAIDACOMBUSTIVEL ");
			stmt.addBatch("ALTER TABLE TCE_TIPOSAIDACOMBUSTIVEL ADD COLUMN IDTCETIPOSAIDACOMBUSTIVEL VARCHAR(36) ") ;
			stmt.addBatch("UPDATE TCE_TIPOSAIDACOMBUSTIVEL SET IDTCETIPOSAIDACOMBUSTIVEL = IDTCETIPOSAIDACOMBUSTIVEL2 ");
			stmt.addBatch("ALTER TABLE TCE_TIPOSAIDACOMBUSTIVEL DROP COLUMN IDTCETIPOSAIDACOMBUSTIVEL2 ");
			stmt.addBatch("ALTER TABLE TCE_TIPOSAIDACOMBUSTIVEL ADD CONSTRAINT PK_TCE_TIPOSAIDACOMBUSTIVEL PRIMARY KEY (IDTCETIPOSAIDACOMBUSTIVEL) ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
	
	/**
	 * This is added only once both ends are VARCHAR(36) and the primary key exists. Any TIPOSAIDA
	 * value without a matching id makes it fail.
	 */
	private void ajuste04(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TIPOMOVIMENTACAO ADD CONSTRAINT FK_TPMOVI_TCE_TPSAICOMB FOREIGN KEY (TIPOSAIDA) REFERENCES TCE_TIPOSAIDACOMBUSTIVEL(IDTCETIPOSAIDACOMBUSTIVEL) ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
}
