/*
 * Renames the foreign key from TCE_OBJETODESPESA to TCE_TIPOOBJETODESPESA and rebuilds the
 * referencing and referenced columns as VARCHAR(36). It then restores the primary key, the foreign
 * key and a three-column unique key. Four steps run in a fixed order on one auto-commit Statement,
 * each as a batch. A failed batch is printed while the next step still runs.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

public class AjustesTceTipoObjetoDespesaPostgre {

	public AjustesTceTipoObjetoDespesaPostgre(String usuarioBd, String senhaBd, String urlBd, String bdTipo) {

		try (		Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd,  senhaBd, urlBd, bdTipo)){

			conexao.setAutoCommit(true);
	
			try (Statement stmt = conexao.createStatement()) {
				
				// ajuste02 must drop the foreign key before ajuste03 drops the column it
				// references, and ajuste04 relies on the primary key that ajuste03 re-adds.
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
	 * Drops the foreign key and re-adds it under a shorter name on the same columns. If the old
	 * name is absent, the batch throws.
	 */
	private void ajuste01(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP CONSTRAINT FK_TCE_OBJETODESPESA_TCE_TIPOOBJETODESPESA ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD CONSTRAINT FK_TCE_OBJDESP_TCE_TPOBJDESP FOREIGN KEY (IDTCETIPOOBJETODESPESA) REFERENCES TCE_TIPOOBJETODESPESA(IDTCETIPOOBJETODESPESA) ") ;
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
	
	/**
	 * Copies IDTCETIPOOBJETODESPESA out to a temporary column and back into a VARCHAR(36) column.
	 * Dropping the column also removes any index or constraint that used it, which is why ajuste04
	 * adds the unique key afterwards.
	 */
	private void ajuste02(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP CONSTRAINT FK_TCE_OBJDESP_TCE_TPOBJDESP ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD COLUMN IDTCETIPOOBJETODESPESA2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_OBJETODESPESA SET IDTCETIPOOBJETODESPESA2 = IDTCETIPOOBJETODESPESA ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP COLUMN IDTCETIPOOBJETODESPESA ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD COLUMN IDTCETIPOOBJETODESPESA VARCHAR(36) ") ;
			stmt.addBatch("UPDATE TCE_OBJETODESPESA SET IDTCETIPOOBJETODESPESA = IDTCETIPOOBJETODESPESA2 ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP COLUMN IDTCETIPOOBJETODESPESA2 ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}
	
	/**
	 * The primary key is re-added after the rebuild, and that statement fails on null or repeated
	 * ids.
	 */
	private void ajuste03(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA ADD COLUMN IDTCETIPOOBJETODESPESA2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_TIPOOBJETODESPESA SET IDTCETIPOOBJETODESPESA2 = IDTCETIPOOBJETODESPESA ");
			stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA DROP COLUMN IDTCETIPOOBJETODESPESA ");
			stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA ADD COLUMN IDTCETIPOOBJETODESPESA VARCHAR(36) ") ;
			stmt.addBatch("UPDATE TCE_TIPOOBJETODESPESA SET IDTCETIPOOBJETODESPESA = IDTCETIPOOBJETODESPESA2 ");
			stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA DROP COLUMN IDTCETIPOOBJETODESPESA2 ");
			stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA ADD CONSTRAINT PK_TCE_TIPOOBJETODESPESA PRIMARY KEY (IDTCETIPOOBJETODESPESA) ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
	}

	private void ajuste04(Statement stmt) {
		
		try {
			
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD CONSTRAINT FK_TCE_OBJDESP_TCE_TPOBJDESP FOREIGN KEY (IDTCETIPOOBJETODESPESA) REFERENCES TCE_TIPOOBJETODESPESA(IDTCETIPOOBJETODESPESA) ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
		
		// This is a separate try, so the unique key is still attempted when the foreign key fails,
		// for example when an IDTCETIPOOBJETODESPESA value has no matching type. Repeated triples
		// of the three columns make it fail.
		try {
			
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD CONSTRAINT AK_TCE_OBJETODESPESA_01 UNIQUE (IDTCECATEGORIAOBJETODESPESA, IDTCETIPOOBJETODESPESA, IDCLIENTE) ");
			stmt.executeBatch();		
			
		} // end try
		catch (Exception e) {
			e.printStackTrace();
		} // end try		
		
	}
	
}
