/*
 * Reshapes TCE_CATEGORIAOBJETODESPESA and the two tables that point at it, TCE_OBJETODESPESA and
 * TCE_TIPOOBJETODESPESA. It renames the description column and several keys, rebuilds the ID
 * columns as VARCHAR(36) and then restores the primary and foreign keys. The constructor opens one
 * connection with autocommit and runs eight steps in a fixed order on a single shared Statement.
 * Each step queues SQL with addBatch, sends it with executeBatch and prints its own failure, so
 * the rest still run. Both foreign keys must be dropped before ajuste07 rebuilds the column they
 * reference, and fkRemovida carries the fifth step's outcome to the last.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Ajustes na tabela TCE_CategoriaObjetoDespesa e nas constraints que a referenciam
 */

 public class AjustesTceCategoriaObjetoDespesaPostgre{
      
    // Set when ajuste05 has dropped FK_TCE_TPOBJDESP_REGREC, so ajuste08 puts it back.
    private boolean fkRemovida;

    public AjustesTceCategoriaObjetoDespesaPostgre(String usuarioBd, String senhaBd, String urlBd, String bdTipo, Double versaoBanco){
        try (Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd, senhaBd, urlBd, bdTipo);){
            conexao.setAutoCommit(true);
            try(Statement stmt = conexao.createStatement();){
                // ajuste02 and ajuste03 give the foreign keys the names that ajuste05 and ajuste06
                // later drop, so the renames must run first. ajuste08 can re-add the keys only
                // after ajuste07 has created the primary key they target.
                this.ajuste01(stmt);
                this.ajuste02(stmt);
                this.ajuste03(stmt);
                this.ajuste04(stmt);
                this.ajuste05(stmt);
                this.ajuste06(stmt);
                this.ajuste07(stmt);
                this.ajuste08(stmt, versaoBanco);
            } catch(Exception e){
                e.printStackTrace();
            }
        } catch(RuntimeException re){
           re.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private void ajuste01(Statement stmt){
        try{
            // Renames the description column by copying: each row's old value goes into DESCRICAO,
            // then the old column is dropped. SET NOT NULL fails if any row had a null
            // description.
            stmt.addBatch("ALTER TABLE TCE_CATEGORIAOBJETODESPESA ADD COLUMN DESCRICAO VARCHAR(100) ");
            stmt.addBatch("UPDATE TCE_CATEGORIAOBJETODESPESA SET DESCRICAO = DESCRICAOCATEGORIAOBJETODESPESA ");
            stmt.addBatch("ALTER TABLE TCE_CATEGORIAOBJETODESPESA DROP COLUMN DESCRICAOCATEGORIAOBJETODESPESA ");
            stmt.addBatch("ALTER TABLE TCE_CATEGORIAOBJETODESPESA ALTER COLUMN DESCRICAO SET NOT NULL ");
            stmt.executeBatch();
            } catch(Exception e){
             e.printStackTrace();
             } 
    }

    private void ajuste02(Statement stmt){
        try{
            // Re-creates the same foreign key under the name FK_TCE_OBJDESP_TCE_CATOBJDESP, which
            // ajuste06 drops and ajuste08 adds again.
            stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP CONSTRAINT FK_TCE_OBJETODESPESA_TCE_CATEGORIAOBJETODESPESA ");
            stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD CONSTRAINT FK_TCE_OBJDESP_TCE_CATOBJDESP FOREIGN KEY (IDTCECATEGORIAOBJETODESPESA) REFERENCES TCE_CATEGORIAOBJETODESPESA(IDTCECATEGORIAOBJETODESPESA) ");
            stmt.executeBatch();
            } catch(Exception e){
            e.printStackTrace();
            }
    }

    private void ajuste03(Statement stmt){
        try{
            // The new name FK_TCE_TPOBJDESP_REGREC is the one ajuste05 drops and ajuste08
            // restores. The rule itself points at TCE_CATEGORIAOBJETODESPESA.
            stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA DROP CONSTRAINT FK_TCE_TIPOOBJETODESPESA_REGISTRORECEPCAO ");
            stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA ADD CONSTRAINT FK_TCE_TPOBJDESP_REGREC FOREIGN KEY (IDTCECATEGORIAOBJETODESPESA) REFERENCES TCE_CATEGORIAOBJETODESPESA(IDTCECATEGORIAOBJETODESPESA) ");
            stmt.executeBatch();
        } catch(Exception e){
            e.printStackTrace();
        }    
    }

    private void ajuste04(Statement stmt){
        try{
            // Adding the new constraint fails while two rows share the same pair. The pair uses
            // IDCATEGORIAOBJETODESPESA, not the IDTCE column that ajuste07 drops, so this
            // constraint survives that step.
            stmt.addBatch("ALTER TABLE TCE_CATEGORIAOBJETODESPESA DROP CONSTRAINT AK_TCE_CATEGORIAOBJETODESPESA_01 ");
            stmt.addBatch("ALTER TABLE TCE_CATEGORIAOBJETODESPESA ADD CONSTRAINT AK_TCE_CATOBJDESP_01 UNIQUE (IDCATEGORIAOBJETODESPESA, UFTCE) ");
            stmt.executeBatch();
        } catch(Exception e){
            e.printStackTrace();
        } 
    }

	private void ajuste05(Statement stmt){
        try{
            // The key goes first so that ajuste07 can later drop the column it references. The
            // rebuild below follows the same copy-out, drop, re-add and copy-back pattern, keeping
            // each row's value.
            stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA DROP CONSTRAINT FK_TCE_TPOBJDESP_REGREC ");
            stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA ADD COLUMN IDTCECATEGORIAOBJETODESPESA2 VARCHAR(36) ");
            stmt.addBatch("UPDATE TCE_TIPOOBJETODESPESA SET IDTCECATEGORIAOBJETODESPESA2 = IDTCECATEGORIAOBJETODESPESA ");
            stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA DROP COLUMN IDTCECATEGORIAOBJETODESPESA ");
            stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA ADD COLUMN IDTCECATEGORIAOBJETODESPESA VARCHAR(36) ");
            stmt.addBatch("UPDATE TCE_TIPOOBJETODESPESA SET IDTCECATEGORIAOBJETODESPESA = IDTCECATEGORIAOBJETODESPESA2 ");
            stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA DROP COLUMN IDTCECATEGORIAOBJETODESPESA2 ");
			stmt.executeBatch();
			// Reached only when the whole batch succeeds. If the drop fails, for instance because
			// the key is already gone, the flag stays false.
			fkRemovida = true;
        } catch(Exception e){
            e.printStackTrace();
        }    
    }

	private void ajuste06(Statement stmt){
        try{
            // Same rebuild as ajuste05, applied to TCE_OBJETODESPESA, but no flag is set because
            // ajuste08 re-adds this key unconditionally.
            stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP CONSTRAINT FK_TCE_OBJDESP_TCE_CATOBJDESP ");
            stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD COLUMN IDTCECATEGORIAOBJETODESPESA2 VARCHAR(36) ");
            stmt.addBatch("UPDATE TCE_OBJETODESPESA SET IDTCECATEGORIAOBJETODESPESA2 = IDTCECATEGORIAOBJETODESPESA ");
            stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP COLUMN IDTCECATEGORIAOBJETODESPESA ");
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD COLUMN IDTCECATEGORIAOBJETODESPESA VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_OBJETODESPESA SET IDTCECATEGORIAOBJETODESPESA = IDTCECATEGORIAOBJETODESPESA2 ");
            stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA DROP COLUMN IDTCECATEGORIAOBJETODESPESA2 ");
            stmt.executeBatch();
        } catch(Exception e){
            e.printStackTrace();
        }    
    }

	private void ajuste07(Statement stmt){
        try{
			stmt.addBatch("ALTER TABLE TCE_CATEGORIAOBJETODESPESA ADD COLUMN IDTCECATEGORIAOBJETODESPESA2 VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_CATEGORIAOBJETODESPESA SET IDTCECATEGORIAOBJETODESPESA2 = IDTCECATEGORIAOBJETODESPESA ");
			stmt.addBatch("ALTER TABLE TCE_CATEGORIAOBJETODESPESA DROP COLUMN IDTCECATEGORIAOBJETODESPESA ");
			stmt.addBatch("ALTER TABLE TCE_CATEGORIAOBJETODESPESA ADD COLUMN IDTCECATEGORIAOBJETODESPESA VARCHAR(36) ");
			stmt.addBatch("UPDATE TCE_CATEGORIAOBJETODESPESA SET IDTCECATEGORIAOBJETODESPESA = IDTCECATEGORIAOBJETODESPESA2 ");
			stmt.addBatch("ALTER TABLE TCE_CATEGORIAOBJETODESPESA DROP COLUMN IDTCECATEGORIAOBJETODESPESA2 ");
			// Dropping the old ID column above removed any primary key on it, so PK_TCE_CATOBJDESP
			// is created on the rebuilt column. Duplicate or null IDs make it fail. If either
			// foreign key still existed, the DROP COLUMN would fail on that dependency.
			stmt.addBatch("ALTER TABLE TCE_CATEGORIAOBJETODESPESA ADD CONSTRAINT PK_TCE_CATOBJDESP PRIMARY KEY (IDTCECATEGORIAOBJETODESPESA) ");
			stmt.executeBatch();
		} catch(Exception e){
            e.printStackTrace();
        }
    }	

	/**
	 * versaoBanco is unboxed first in the test, so a null value throws NullPointerException before
	 * fkRemovida is read. The constructor prints it and neither key is tried. A version of 1.3
	 * restores the first key on its own, while 1.23 needs the flag.
	 */
	private void ajuste08(Statement stmt, Double versaoBanco){
		// The key on TCE_TIPOOBJETODESPESA is restored when ajuste05 dropped it, and otherwise only
		// for versions strictly above 1.23. The key on TCE_OBJETODESPESA below is always attempted.
		if (versaoBanco > 1.23 || fkRemovida){
			try{
				stmt.addBatch("ALTER TABLE TCE_TIPOOBJETODESPESA ADD CONSTRAINT FK_TCE_TPOBJDESP_REGREC FOREIGN KEY (IDTCECATEGORIAOBJETODESPESA) REFERENCES TCE_CATEGORIAOBJETODESPESA(IDTCECATEGORIAOBJETODESPESA) ");
				stmt.executeBatch();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		try{
			// Needs PK_TCE_CATOBJDESP from ajuste07 as its target. It fails if a TCE_OBJETODESPESA
			// row holds an ID missing from the category table, or if the key still exists because
			// ajuste06 did not drop it.
			stmt.addBatch("ALTER TABLE TCE_OBJETODESPESA ADD CONSTRAINT FK_TCE_OBJDESP_TCE_CATOBJDESP FOREIGN KEY (IDTCECATEGORIAOBJETODESPESA) REFERENCES TCE_CATEGORIAOBJETODESPESA(IDTCECATEGORIAOBJETODESPESA) ");
			stmt.executeBatch();
		} catch(Exception e){
			e.printStackTrace();
		}        
    }	

}
