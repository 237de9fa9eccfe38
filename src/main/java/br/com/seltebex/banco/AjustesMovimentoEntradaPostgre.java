/*
 * Reshapes the PostgreSQL tables MOVIMENTOENTRADA and ENTRADAPRODUTO over one autocommit
 * connection opened in the constructor, which runs nine steps in fixed order on a single
 * Statement. Most steps rebuild an identifier column as VARCHAR(36) by copying it to a temporary
 * column, dropping it, re-adding it and copying the values back. Foreign keys that point at
 * MOVIMENTOENTRADA.IDMOVIMENTOENTRADA are dropped in ajuste06 and ajuste07 because ajuste08
 * rebuilds that column, and ajuste09 adds them back along with a unique key. Every step prints and
 * swallows its own failure so later steps still run, and fkRemovida carries the outcome of
 * ajuste07 into ajuste09.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

public class AjustesMovimentoEntradaPostgre {

    // Set when ajuste07 has dropped FK_MOVIENT_TRANSF, so ajuste09 puts it back.
    private boolean fkRemovida;

    /**
     * All the work happens during construction; try-with-resources closes the statement and
     * connection once ajuste09 returns or an exception escapes.
     */
    public AjustesMovimentoEntradaPostgre(
            String usuarioBd, String senhaBd, String urlBd, String bdTipo, Double versaoBanco) {
        try (Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(
                usuarioBd, senhaBd, urlBd, bdTipo)) {
            // With autocommit on, each step's statements are committed as they run, so steps that
            // succeeded stay applied even when a later step fails.
            conexao.setAutoCommit(true);
            try (Statement stmt = conexao.createStatement()) {
                ajuste01(stmt);
                ajuste02(stmt);
                ajuste03(stmt);
                ajuste04(stmt);
                ajuste05(stmt);
                ajuste06(stmt);
                ajuste07(stmt);
                ajuste08(stmt);
                ajuste09(stmt, versaoBanco);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (RuntimeException re) {
            re.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste01(Statement stmt) {
        // Replaces the key on ENTRADAPRODUTO.IDMOVIMENTOENTRADA with one named FK_ENTPROD_MOVIENT,
        // the name ajuste06 drops; if the old constraint is absent, executeBatch throws and the
        // step is only printed.
        try {
            stmt.addBatch("ALTER TABLE ENTRADAPRODUTO DROP CONSTRAINT FK_ENTRADAPRODUTO_MOVIMENTOENTRADA ");
            stmt.addBatch("ALTER TABLE ENTRADAPRODUTO ADD CONSTRAINT FK_ENTPROD_MOVIENT FOREIGN KEY (IDMOVIMENTOENTRADA) REFERENCES MOVIMENTOENTRADA(IDMOVIMENTOENTRADA) ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste02(Statement stmt) {
        // Renames the self-referencing key on IDTRANSFERENCIA to FK_MOVIENT_TRANSF, the name that
        // ajuste07 drops and ajuste09 adds.
        try {
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP CONSTRAINT FK_MOVIMENTOENTRADA_TRANSFERENCIA ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD CONSTRAINT FK_MOVIENT_TRANSF FOREIGN KEY (IDTRANSFERENCIA) REFERENCES MOVIMENTOENTRADA(IDMOVIMENTOENTRADA) ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste03(Statement stmt) {
        // Rebuilds IDCLIENTE as VARCHAR(36) through the temporary IDCLIENTE2 so existing values
        // survive; ajuste04, 05, 07 and 08 repeat this pattern for other columns.
        try {
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDCLIENTE2 VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDCLIENTE2 = IDCLIENTE ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDCLIENTE ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDCLIENTE VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDCLIENTE = IDCLIENTE2 ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDCLIENTE2 ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste04(Statement stmt) {
        try {
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDUSUARIOCRIADOR2 VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDUSUARIOCRIADOR2 = IDUSUARIOCRIADOR ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDUSUARIOCRIADOR ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDUSUARIOCRIADOR VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDUSUARIOCRIADOR = IDUSUARIOCRIADOR2 ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDUSUARIOCRIADOR2 ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste05(Statement stmt) {
        try {
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDUSUARIOATUALIZADOR2 VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDUSUARIOATUALIZADOR2 = IDUSUARIOATUALIZADOR ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDUSUARIOATUALIZADOR ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDUSUARIOATUALIZADOR VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDUSUARIOATUALIZADOR = IDUSUARIOATUALIZADOR2 ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDUSUARIOATUALIZADOR2 ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste06(Statement stmt) {
        try {
            // The key must go before IDMOVIMENTOENTRADA is rebuilt here and before ajuste08
            // rebuilds the column it references, since PostgreSQL will not drop a referenced
            // column without CASCADE.
            stmt.addBatch("ALTER TABLE ENTRADAPRODUTO DROP CONSTRAINT FK_ENTPROD_MOVIENT ");
            stmt.addBatch("ALTER TABLE ENTRADAPRODUTO ADD COLUMN IDMOVIMENTOENTRADA2 VARCHAR(36) ");
            stmt.addBatch("UPDATE ENTRADAPRODUTO SET IDMOVIMENTOENTRADA2 = IDMOVIMENTOENTRADA ");
            stmt.addBatch("ALTER TABLE ENTRADAPRODUTO DROP COLUMN IDMOVIMENTOENTRADA ");
            stmt.addBatch("ALTER TABLE ENTRADAPRODUTO ADD COLUMN IDMOVIMENTOENTRADA VARCHAR(36) ");
            stmt.addBatch("UPDATE ENTRADAPRODUTO SET IDMOVIMENTOENTRADA = IDMOVIMENTOENTRADA2 ");
            stmt.addBatch("ALTER TABLE ENTRADAPRODUTO DROP COLUMN IDMOVIMENTOENTRADA2 ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This drops the self-referencing key on IDTRANSFERENCIA, and ajuste09 restores it. Where it
     * did not exist, ajuste09 adds it only when versaoBanco is above 1.106.
     */
    private void ajuste07(Statement stmt) {
        try {
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP CONSTRAINT FK_MOVIENT_TRANSF ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDTRANSFERENCIA2 VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDTRANSFERENCIA2 = IDTRANSFERENCIA ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDTRANSFERENCIA ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDTRANSFERENCIA VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDTRANSFERENCIA = IDTRANSFERENCIA2 ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDTRANSFERENCIA2 ");
            stmt.executeBatch();
            // Only reached when executeBatch returns normally, so a failure in any of the seven
            // statements leaves the flag false.
            fkRemovida = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste08(Statement stmt) {
        try {
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDMOVIMENTOENTRADA2 VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDMOVIMENTOENTRADA2 = IDMOVIMENTOENTRADA ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDMOVIMENTOENTRADA ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDMOVIMENTOENTRADA VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDMOVIMENTOENTRADA = IDMOVIMENTOENTRADA2 ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDMOVIMENTOENTRADA2 ");
            // Dropping IDMOVIMENTOENTRADA also drops any primary key on it, so the key is added
            // again here; the foreign keys in ajuste09 need it as their referenced key.
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD CONSTRAINT PK_MOVIMENTOENTRADA PRIMARY KEY (IDMOVIMENTOENTRADA) ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste09(Statement stmt, Double versaoBanco) {
        try {
            // Each constraint in this method has its own try, so one that already exists or fails
            // does not stop the others.
            stmt.addBatch("ALTER TABLE ENTRADAPRODUTO ADD CONSTRAINT FK_ENTPROD_MOVIENT FOREIGN KEY (IDMOVIMENTOENTRADA) REFERENCES MOVIMENTOENTRADA(IDMOVIMENTOENTRADA) ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example, versaoBanco 1.10 with a failed ajuste07 gives false and the key is skipped,
        // while 1.2 adds it whatever fkRemovida holds; a null versaoBanco throws here, outside any
        // try in this method.
        if (versaoBanco > 1.106 || fkRemovida) {
            try {
                stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD CONSTRAINT FK_MOVIENT_TRANSF FOREIGN KEY (IDTRANSFERENCIA) REFERENCES MOVIMENTOENTRADA(IDMOVIMENTOENTRADA) ");
                stmt.executeBatch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Adding the unique key fails if existing rows already repeat a NUMERO, ORIGEM and
            // IDCLIENTE triple, and that failure is only printed.
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD CONSTRAINT AK_MOVIMENTOENTRADA_01 UNIQUE (NUMERO, ORIGEM, IDCLIENTE) ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
