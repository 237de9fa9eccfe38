/*
 * Reshapes MOVIMENTOSAIDA and the tables that point at it (SAIDAPRODUTO, MOVIMENTOENTRADA,
 * REGISTROTRANSMISSAO) in PostgreSQL, running nine steps in fixed order on one Statement from an
 * autocommit connection opened by the constructor. Most steps rebuild an identifier column as
 * VARCHAR(36) by copying it to a temporary column, dropping it, re-adding it and copying the
 * values back. The two foreign keys that reference MOVIMENTOSAIDA.IDMOVIMENTOSAIDA are dropped in
 * ajuste05 and ajuste06, before ajuste08 rebuilds that column, and ajuste09 adds them back along
 * with a unique key. Each step prints and swallows its own failure, and fkRemovida carries the
 * outcome of ajuste06 into ajuste09.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

public class AjustesMovimentoSaidaPostgre {

    // Set when ajuste06 has dropped FK_MOVIENT_MOVISAI, so ajuste09 puts it back.
    private boolean fkRemovida;

    /**
     * All the work happens during construction; try-with-resources closes the statement and
     * connection once ajuste09 returns or an exception escapes.
     */
    public AjustesMovimentoSaidaPostgre(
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
        // Renames the key from MOVIMENTOENTRADA.IDMOVIMENTOSAIDA to FK_MOVIENT_MOVISAI, the name
        // that ajuste06 drops and ajuste09 adds; if the old name is absent, executeBatch throws
        // and the step is only printed.
        try {
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP CONSTRAINT FK_MOVIMENTOENTRADA_MOVIMENTOSAIDA ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD CONSTRAINT FK_MOVIENT_MOVISAI FOREIGN KEY (IDMOVIMENTOSAIDA) REFERENCES MOVIMENTOSAIDA(IDMOVIMENTOSAIDA) ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste02(Statement stmt) {
        // Rebuilds IDCLIENTE as VARCHAR(36) through the temporary IDCLIENTE2 so existing values
        // survive; ajuste03, 04, 07 and 08 repeat this pattern for other columns.
        try {
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD COLUMN IDCLIENTE2 VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOSAIDA SET IDCLIENTE2 = IDCLIENTE ");
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA DROP COLUMN IDCLIENTE ");
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD COLUMN IDCLIENTE VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOSAIDA SET IDCLIENTE = IDCLIENTE2 ");
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA DROP COLUMN IDCLIENTE2 ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste03(Statement stmt) {
        try {
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD COLUMN IDUSUARIOCRIADOR2 VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOSAIDA SET IDUSUARIOCRIADOR2 = IDUSUARIOCRIADOR ");
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA DROP COLUMN IDUSUARIOCRIADOR ");
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD COLUMN IDUSUARIOCRIADOR VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOSAIDA SET IDUSUARIOCRIADOR = IDUSUARIOCRIADOR2 ");
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA DROP COLUMN IDUSUARIOCRIADOR2 ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste04(Statement stmt) {
        try {
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD COLUMN IDUSUARIOATUALIZADOR2 VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOSAIDA SET IDUSUARIOATUALIZADOR2 = IDUSUARIOATUALIZADOR ");
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA DROP COLUMN IDUSUARIOATUALIZADOR ");
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD COLUMN IDUSUARIOATUALIZADOR VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOSAIDA SET IDUSUARIOATUALIZADOR = IDUSUARIOATUALIZADOR2 ");
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA DROP COLUMN IDUSUARIOATUALIZADOR2 ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste05(Statement stmt) {
        try {
            // The key is dropped before IDMOVIMENTOSAIDA is rebuilt here and before ajuste08
            // rebuilds the column it references, since PostgreSQL will not drop a referenced
            // column without CASCADE; ajuste09 restores it under the same name.
            stmt.addBatch("ALTER TABLE SAIDAPRODUTO DROP CONSTRAINT FK_SAIDAPRODUTO_MOVIMENTOSAIDA ");
            stmt.addBatch("ALTER TABLE SAIDAPRODUTO ADD COLUMN IDMOVIMENTOSAIDA2 VARCHAR(36) ");
            stmt.addBatch("UPDATE SAIDAPRODUTO SET IDMOVIMENTOSAIDA2 = IDMOVIMENTOSAIDA ");
            stmt.addBatch("ALTER TABLE SAIDAPRODUTO DROP COLUMN IDMOVIMENTOSAIDA ");
            stmt.addBatch("ALTER TABLE SAIDAPRODUTO ADD COLUMN IDMOVIMENTOSAIDA VARCHAR(36) ");
            stmt.addBatch("UPDATE SAIDAPRODUTO SET IDMOVIMENTOSAIDA = IDMOVIMENTOSAIDA2 ");
            stmt.addBatch("ALTER TABLE SAIDAPRODUTO DROP COLUMN IDMOVIMENTOSAIDA2 ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key dropped here is restored in ajuste09. Where it did not exist, ajuste09 adds it only
     * when versaoBanco is above 1.078.
     */
    private void ajuste06(Statement stmt) {
        try {
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP CONSTRAINT FK_MOVIENT_MOVISAI ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDMOVIMENTOSAIDA2 VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDMOVIMENTOSAIDA2 = IDMOVIMENTOSAIDA ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDMOVIMENTOSAIDA ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD COLUMN IDMOVIMENTOSAIDA VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOENTRADA SET IDMOVIMENTOSAIDA = IDMOVIMENTOSAIDA2 ");
            stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA DROP COLUMN IDMOVIMENTOSAIDA2 ");
            stmt.executeBatch();
            // Only reached when executeBatch returns normally, so a failure in any of the seven
            // statements leaves the flag false.
            fkRemovida = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste07(Statement stmt) {
        try {
            // REGISTROTRANSMISSAO.IDMOVIMENTOSAIDA is rebuilt without dropping any constraint
            // first, and ajuste09 adds no constraint for it.
            stmt.addBatch("ALTER TABLE REGISTROTRANSMISSAO ADD COLUMN IDMOVIMENTOSAIDA2 VARCHAR(36) ");
            stmt.addBatch("UPDATE REGISTROTRANSMISSAO SET IDMOVIMENTOSAIDA2 = IDMOVIMENTOSAIDA ");
            stmt.addBatch("ALTER TABLE REGISTROTRANSMISSAO DROP COLUMN IDMOVIMENTOSAIDA ");
            stmt.addBatch("ALTER TABLE REGISTROTRANSMISSAO ADD COLUMN IDMOVIMENTOSAIDA VARCHAR(36) ");
            stmt.addBatch("UPDATE REGISTROTRANSMISSAO SET IDMOVIMENTOSAIDA = IDMOVIMENTOSAIDA2 ");
            stmt.addBatch("ALTER TABLE REGISTROTRANSMISSAO DROP COLUMN IDMOVIMENTOSAIDA2 ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste08(Statement stmt) {
        try {
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD COLUMN IDMOVIMENTOSAIDA2 VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOSAIDA SET IDMOVIMENTOSAIDA2 = IDMOVIMENTOSAIDA ");
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA DROP COLUMN IDMOVIMENTOSAIDA ");
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD COLUMN IDMOVIMENTOSAIDA VARCHAR(36) ");
            stmt.addBatch("UPDATE MOVIMENTOSAIDA SET IDMOVIMENTOSAIDA = IDMOVIMENTOSAIDA2 ");
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA DROP COLUMN IDMOVIMENTOSAIDA2 ");
            // Dropping IDMOVIMENTOSAIDA also drops any primary key on it, so the key is added
            // again here; the foreign keys in ajuste09 need it as their referenced key.
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD CONSTRAINT PK_MOVIMENTOSAIDA PRIMARY KEY (IDMOVIMENTOSAIDA) ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ajuste09(Statement stmt, Double versaoBanco) {
        try {
            // Each constraint in this method has its own try, so one that already exists or fails
            // does not stop the others.
            stmt.addBatch("ALTER TABLE SAIDAPRODUTO ADD CONSTRAINT FK_SAIDAPRODUTO_MOVIMENTOSAIDA FOREIGN KEY (IDMOVIMENTOSAIDA) REFERENCES MOVIMENTOSAIDA(IDMOVIMENTOSAIDA) ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example, versaoBanco 1.05 with a failed ajuste06 skips the key, while 1.08 adds it
        // whatever fkRemovida holds; a null versaoBanco throws here, outside any try, so
        // AK_MOVIMENTOSAIDA_01 is never attempted.
        if (versaoBanco > 1.078 || fkRemovida) {
            try {
                stmt.addBatch("ALTER TABLE MOVIMENTOENTRADA ADD CONSTRAINT FK_MOVIENT_MOVISAI FOREIGN KEY (IDMOVIMENTOSAIDA) REFERENCES MOVIMENTOSAIDA(IDMOVIMENTOSAIDA) ");
                stmt.executeBatch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Adding the unique key fails if existing rows already repeat a NUMERO, ORIGEM and
            // IDCLIENTE triple, and that failure is only printed.
            stmt.addBatch("ALTER TABLE MOVIMENTOSAIDA ADD CONSTRAINT AK_MOVIMENTOSAIDA_01 UNIQUE (NUMERO, ORIGEM, IDCLIENTE) ");
            stmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
