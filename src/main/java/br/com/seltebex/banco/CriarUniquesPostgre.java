/*
 * Brings a PostgreSQL schema up to date by creating indexes and unique indexes chosen by the
 * database version number it receives. The constructor opens a connection, enables auto-commit and
 * passes one Statement to ajuste01, which checks each index's threshold and runs its CREATE
 * statement on its own. Every exception is printed rather than thrown, so the caller cannot tell
 * whether any index was created.
 */
package br.com.seltebex.banco;

import java.sql.Connection;
import java.sql.Statement;

public class CriarUniquesPostgre {


	/**
	 * The connection and statement are closed by try-with-resources once ajuste01 returns, even
	 * after a failure. No state outlives the constructor, so the object is only useful for this
	 * side effect.
	 */
	public CriarUniquesPostgre(String usuarioBd, String senhaBd, String urlBd,
			String bdTipo, Double versaoBanco) {
		try(Connection conexao = new ConexaoUtil().pegarNovaConexaoJdbc(usuarioBd, senhaBd, urlBd, bdTipo)){
			
			// With auto-commit each CREATE INDEX commits on its own. In PostgreSQL an error inside
			// an open transaction aborts every later statement until a rollback, so without this
			// one index that already exists would block all the others.
			conexao.setAutoCommit(true);	
			try (Statement stmt = conexao.createStatement()){
				
				// A null versaoBanco throws NullPointerException at the first comparison. The
				// catch below prints it, and no index is created.
				ajuste01(stmt, versaoBanco);					
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch(RuntimeException re)
		{
			re.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
	}


	/**
	 * The blocks are not ordered by threshold and do not depend on each other. A new index can go
	 * anywhere as its own if/try block.
	 */
	private void ajuste01(Statement stmt, Double versaoBanco) {

		// Versao no formato D.DDD. Cada indice so e criado quando a versao do banco
		// passa do seu limite; falhas (ex.: indice ja existente) sao apenas registradas.
		
		if (versaoBanco > 1.611)
		{
			// The comparisons are strict. For versaoBanco 1.610 the blocks for 1.141, 1.145,
			// 1.156, 1.168, 1.588, 1.604, 1.605, 1.606, 1.607 and 1.609 run. The blocks for 1.610
			// and above are skipped.
			try{
				stmt.addBatch("CREATE INDEX IDX_DEPOSITO_01 ON DEPOSITO (IDCLIENTE, CODIGO) ");
				// Each block adds one command and executes it at once. A failure therefore affects
				// only that index.
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		if (versaoBanco > 1.588)
		{
			try {
				// In PostgreSQL, NULLs never count as equal in a unique index. COALESCE maps null
				// columns to one fixed constant, so two rows with the same client and both columns
				// null still collide.
				stmt.addBatch("CREATE UNIQUE INDEX AK_COTAFINANCEIRA_01 ON COTAFINANCEIRA (IDCLIENTE, COALESCE(IDCENTROCUSTO, '41F3E5CE-AE13-8C9F-ADF8-2BDDD2614254'), COALESCE(IDPRODUTO, '41F3E5CE-AE13-8C9F-ADF8-2BDDD2614254')) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		if (versaoBanco > 1.610)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_COMPARTILHAMENTOTABELA_01 ON COMPARTILHAMENTOTABELA (IDCLIENTEUSUARIO, TABELA)\t ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (versaoBanco > 1.156)
		{
			try {
				// The same COALESCE rule applies to the parent column. Codes must then be unique
				// per client among root entries, not only under a non-null parent.
				stmt.addBatch("CREATE UNIQUE INDEX AK_CLASSIFICACAOPRODUTO_02 ON CLASSIFICACAOPRODUTO (CODIGO, IDCLIENTE, COALESCE(IDCLASSIFICACAOPRODUTOPAI, '41F3E5CE-AE13-8C9F-ADF8-2BDDD2614254')) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.617)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_CLASSIFICACAOPRODUTO_01 ON CLASSIFICACAOPRODUTO (IDCLIENTE, CODIGO) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.618)
		{
			try {
				// This index extends IDX_CLASSIFICACAOPRODUTO_01 with the parent column. It has
				// its own threshold, so a database between 1.617 and 1.618 gets only the first
				// one.
				stmt.addBatch("CREATE INDEX IDX_CLASSIFICACAOPRODUTO_02 ON CLASSIFICACAOPRODUTO (IDCLIENTE, CODIGO, IDCLASSIFICACAOPRODUTOPAI) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.609)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_CENTROCUSTO_01 ON CENTROCUSTO (IDCLIENTE, CODIGO) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.141)
		{
			try {
				stmt.addBatch("CREATE UNIQUE INDEX AK_DERIVACAOCOMPONENTE_01 ON DERIVACAOCOMPONENTE (SIGLA, NOME, IDCLIENTE, COALESCE(IDDERIVACAOCOMPONENTEPAI, '41F3E5CE-AE13-8C9F-ADF8-2BDDD2614254')) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.168)
		{
			try {
				stmt.addBatch("CREATE UNIQUE INDEX AK_DERIVACAOCOMPONENTE_02 ON DERIVACAOCOMPONENTE (CODIGO, IDCLIENTE, COALESCE(IDDERIVACAOCOMPONENTEPAI, '41F3E5CE-AE13-8C9F-ADF8-2BDDD2614254')) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.612)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_DERIVACAOCOMPONENTE_01 ON DERIVACAOCOMPONENTE (IDCLIENTE, CODIGO, IDDERIVACAOCOMPONENTEPAI) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.613)
		{
			try {				
				stmt.addBatch("CREATE INDEX IDX_DERIVACAOCOMPONENTE_02 ON DERIVACAOCOMPONENTE (IDCLIENTE, CODIGO) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (versaoBanco > 1.607)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_ENTRADAPRODUTO ON ENTRADAPRODUTO (IDPRODUTO, IDMOVIMENTOENTRADA, QUANTIDADE) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (versaoBanco > 1.616)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_FORNECEDOR_01 ON FORNECEDOR (IDCLIENTE, CODIGO) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.604)
		{
			try {
				// The column order decides which lookups the index can serve. IDCLIENTE is first
				// here.
				stmt.addBatch("CREATE INDEX IDX_MOVIMENTOSAIDA ON MOVIMENTOSAIDA (IDCLIENTE, CODENTIDADE, IDREQUISICAOCOMPRA, IDEMPENHO, IDMOVIMENTO, ORIGEM) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.615)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_PESSOA_01 ON PESSOA (IDCLIENTE, CODIGO) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.624)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_PESSOA_02 ON PESSOA (IDCLIENTE, NOME) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (versaoBanco > 1.625)
		{
			try {
				// IDX_PESSOA_02 and IDX_PESSOA_03 also start with IDCLIENTE. Each needs its own
				// version step: above 1.624 and above 1.625.
				stmt.addBatch("CREATE INDEX IDX_PESSOA_03 ON PESSOA (IDCLIENTE) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (versaoBanco > 1.619)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_PRODUTO_01 ON PRODUTO (IDCLIENTE, CODIGO) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.605)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_SAIDAPRODUTO ON SAIDAPRODUTO (IDMOVIMENTOSAIDA, SEQUENCIA) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (versaoBanco > 1.606)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_SAIDAPRODUTOENTRADA ON SAIDAPRODUTOENTRADA (IDSAIDAPRODUTO, IDENTRADAPRODUTO) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (versaoBanco > 1.621)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_SAIDAPRODUTOENTRADA_02 ON SAIDAPRODUTOENTRADA (IDENTRADAPRODUTO, QUANTIDADEUTILIZADA) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (versaoBanco > 1.614)
		{
			try {
				stmt.addBatch("CREATE INDEX IDX_TCE_OBJETODESPESA_01 ON TCE_OBJETODESPESA (IDCLIENTE, CODIGO) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		if (versaoBanco > 1.145)
		{
			try {
				// The two coalesced columns sit between other key columns. A null TIPOENTRADA or
				// TIPOSAIDA still takes part in the uniqueness check for the client.
				stmt.addBatch("CREATE UNIQUE INDEX AK_TIPOMOVIMENTACAO_01 ON TIPOMOVIMENTACAO (NOME, TIPO, CATEGORIA, COALESCE(TIPOENTRADA, '41F3E5CE-AE13-8C9F-ADF8-2BDDD2614254'), COALESCE(TIPOSAIDA, '41F3E5CE-AE13-8C9F-ADF8-2BDDD2614254'), IDCLIENTE) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (versaoBanco > 1.620)
		{
			try {
				// This is the last block. Its failure is printed and ajuste01 then returns
				// normally to the constructor.
				stmt.addBatch("CREATE INDEX IDX_UNIDADE_01 ON UNIDADE (IDCLIENTE, SIGLA) ");
				stmt.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}


}
