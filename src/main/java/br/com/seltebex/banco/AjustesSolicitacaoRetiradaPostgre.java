/*
 * Reshapes the SOLICITACAORETIRADA and SOLICITACAOPRODUTO tables: it renames the foreign key
 * between them, rebuilds several ID columns as VARCHAR(36) and then restores the primary, foreign
 * and unique keys. All the work happens in the constructor. It opens one connection, turns on
 * autocommit and runs seven steps in a fixed order on a single shared Statement. Each step queues
 * its SQL with addBatch, sends it with executeBatch and prints its own failure, so the later steps
 * still run. The fkRemovida flag carries the fifth step's outcome to the last step.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Ajustes nas tabelas SolicitacaoRetirada e SolicitacaoProduto
 *
 */

 public class AjustesSolicitacaoRetiradaPostgre{
      
    // Set when ajuste05 has dropped the foreign key, so ajuste07 puts it back.
    private boolean fkRemovida;

    public AjustesSolicitacaoRetiradaPostgre(String usuarioBd, String senhaBd, String urlBd, String bdTipo, Double versaoBanco){
        try (Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd, senhaBd, urlBd, bdTipo);){
            conexao.setAutoCommit(true);
            try(Statement stmt = conexao.createStatement();){
                // Order matters here. ajuste05 must drop FK_SOLIPROD_SOLIRET before ajuste06 drops
                // the column that key references. ajuste07 can re-add the key only after ajuste06
                // has created the primary key, because a foreign key needs one as its target.
                this.ajuste01(stmt);
                this.ajuste02(stmt);
                this.ajuste03(stmt);
                this.ajuste04(stmt);
                this.ajuste05(stmt);
                this.ajuste06(stmt);
                this.ajuste07(stmt, versaoBanco);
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
            // Re-creates the same foreign key under the name FK_SOLIPROD_SOLIRET, which ajuste05
            // drops and ajuste07 adds again.
            stmt.addBatch("ALTER TABLE SOLICITACAOPRODUTO DROP CONSTRAINT FK_SOLICITACAOPRODUTO_SOLICITACAORETIRADA ");
            stmt.addBatch("ALTER TABLE SOLICITACAOPRODUTO ADD CONSTRAINT FK_SOLIPROD_SOLIRET FOREIGN KEY (IDSOLICITACAORETIRADA) REFERENCES SOLICITACAORETIRADA(IDSOLICITACAORETIRADA) ");
            stmt.executeBatch();
        } catch(Exception e){
            e.printStackTrace();
        }    
    }

    private void ajuste02(Statement stmt){
        try{
            // Rebuilds IDCLIENTE as VARCHAR(36) through the temporary IDCLIENTE2: copy out, drop,
            // re-add with the new type, copy back, drop the temporary. Each row keeps its value,
            // but the column moves to the end of the table and loses any default or constraint it
            // had.
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA ADD COLUMN IDCLIENTE2 VARCHAR(36) ");
            stmt.addBatch("UPDATE SOLICITACAORETIRADA SET IDCLIENTE2 = IDCLIENTE ");
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA DROP COLUMN IDCLIENTE ");
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA ADD COLUMN IDCLIENTE VARCHAR(36) ");
            stmt.addBatch("UPDATE SOLICITACAORETIRADA SET IDCLIENTE = IDCLIENTE2 ");
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA DROP COLUMN IDCLIENTE2 ");
            stmt.executeBatch();
        } catch(Exception e){
            e.printStackTrace();
        }    
    }

    private void ajuste03(Statement stmt){
        try{
            // Same rebuild as ajuste02, applied to IDUSUARIOCRIADOR.
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA ADD COLUMN IDUSUARIOCRIADOR2 VARCHAR(36) ");
            stmt.addBatch("UPDATE SOLICITACAORETIRADA SET IDUSUARIOCRIADOR2 = IDUSUARIOCRIADOR ");
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA DROP COLUMN IDUSUARIOCRIADOR ");
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA ADD COLUMN IDUSUARIOCRIADOR VARCHAR(36) ");
            stmt.addBatch("UPDATE SOLICITACAORETIRADA SET IDUSUARIOCRIADOR = IDUSUARIOCRIADOR2 ");
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA DROP COLUMN IDUSUARIOCRIADOR2 ");
            stmt.executeBatch();
        } catch(Exception e){
            e.printStackTrace();
        }    
    }

    private void ajuste04(Statement stmt){
        try{
            // Same rebuild again, applied to IDUSUARIOATUALIZADOR.
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA ADD COLUMN IDUSUARIOATUALIZADOR2 VARCHAR(36) ");
            stmt.addBatch("UPDATE SOLICITACAORETIRADA SET IDUSUARIOATUALIZADOR2 = IDUSUARIOATUALIZADOR ");
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA DROP COLUMN IDUSUARIOATUALIZADOR ");
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA ADD COLUMN IDUSUARIOATUALIZADOR VARCHAR(36) ");
            stmt.addBatch("UPDATE SOLICITACAORETIRADA SET IDUSUARIOATUALIZADOR = IDUSUARIOATUALIZADOR2 ");
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA DROP COLUMN IDUSUARIOATUALIZADOR2 " );
            stmt.executeBatch();
        } catch(Exception e){
            e.printStackTrace();
        }    
    }
    
    private void ajuste05(Statement stmt){
        try{
            // The key goes first because ajuste06 cannot drop the SOLICITACAORETIRADA column the
            // key references while the key still exists.
            stmt.addBatch("ALTER TABLE SOLICITACAOPRODUTO DROP CONSTRAINT FK_SOLIPROD_SOLIRET ");
            stmt.addBatch("ALTER TABLE SOLICITACAOPRODUTO ADD COLUMN IDSOLICITACAORETIRADA2 VARCHAR(36) ");
            stmt.addBatch("UPDATE SOLICITACAOPRODUTO SET IDSOLICITACAORETIRADA2 = IDSOLICITACAORETIRADA ");
            stmt.addBatch("ALTER TABLE SOLICITACAOPRODUTO DROP COLUMN IDSOLICITACAORETIRADA ");
            stmt.addBatch("ALTER TABLE SOLICITACAOPRODUTO ADD COLUMN IDSOLICITACAORETIRADA VARCHAR(36) ");
            stmt.addBatch("UPDATE SOLICITACAOPRODUTO SET IDSOLICITACAORETIRADA = IDSOLICITACAORETIRADA2 ");
            stmt.addBatch("ALTER TABLE SOLICITACAOPRODUTO DROP COLUMN IDSOLICITACAORETIRADA2 ");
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
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA ADD COLUMN IDSOLICITACAORETIRADA2 VARCHAR(36) ");
            stmt.addBatch("UPDATE SOLICITACAORETIRADA SET IDSOLICITACAORETIRADA2 = IDSOLICITACAORETIRADA ");
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA DROP COLUMN IDSOLICITACAORETIRADA ");
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA ADD COLUMN IDSOLICITACAORETIRADA VARCHAR(36) ");
            stmt.addBatch("UPDATE SOLICITACAORETIRADA SET IDSOLICITACAORETIRADA = IDSOLICITACAORETIRADA2 ");
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA DROP COLUMN IDSOLICITACAORETIRADA2 ");
            // Dropping the old column above removed any primary key built on it, so the key is
            // created again on the rebuilt column. Duplicate or null IDs make this statement fail.
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA ADD CONSTRAINT PK_SOLICITACAORETIRADA PRIMARY KEY (IDSOLICITACAORETIRADA) ");
            stmt.executeBatch();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * versaoBanco is unboxed first in the test, so a null value throws NullPointerException before
     * fkRemovida is read. The constructor prints it and the unique constraint is not tried. A
     * version of 1.2 restores the key on its own, while 1.121 needs the flag.
     */
    private void ajuste07(Statement stmt, Double versaoBanco){
        // The foreign key is restored when ajuste05 dropped it, and otherwise only for versions
        // strictly above 1.121.
        if (versaoBanco > 1.121 || fkRemovida){
            try{
                // Fails if any SOLICITACAOPRODUTO row holds an ID that matches no
                // SOLICITACAORETIRADA row.
                stmt.addBatch("ALTER TABLE SOLICITACAOPRODUTO ADD CONSTRAINT FK_SOLIPROD_SOLIRET FOREIGN KEY (IDSOLICITACAORETIRADA) REFERENCES SOLICITACAORETIRADA(IDSOLICITACAORETIRADA) ");
                stmt.executeBatch();
            } catch(Exception e){
                e.printStackTrace();
            }    
        }
        try{            
            // Runs after ajuste02, whose rebuild of IDCLIENTE would have dropped this constraint.
            // Adding it fails while two rows share the same NUMERO and IDCLIENTE.
            stmt.addBatch("ALTER TABLE SOLICITACAORETIRADA ADD CONSTRAINT AK_SOLICITACAORETIRADA_01 UNIQUE (NUMERO, IDCLIENTE) ");            
            stmt.executeBatch();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

}
