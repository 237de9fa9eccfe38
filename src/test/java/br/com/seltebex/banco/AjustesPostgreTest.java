/*
 * Builds a fresh database from the ajustes-postgre.sql resource, records the values of every key
 * column, then runs each adjustment class in a fixed order and inspects the catalog. At version
 * 2.0 every listed column must be varchar(36) with unchanged values. Every SEMPRE and COM_LIMITE
 * name must exist and no REMOVIDAS name may remain. At 1.0, SEMPRE must still be complete while no
 * COM_LIMITE name appears. Each run drops and recreates the database, so the two tests do not
 * depend on their order.
 */
package br.com.seltebex.banco;

import static br.com.seltebex.ApoioTeste.BD_SENHA;
import static br.com.seltebex.ApoioTeste.BD_URL;
import static br.com.seltebex.ApoioTeste.BD_USUARIO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import br.com.seltebex.ApoioTeste;

/**
 * Roda as catorze Ajustes*Postgre e a CriarUniquesPostgre sobre o banco de ajustes-postgre.sql e lê
 * o resultado do catálogo, já que cada classe só imprime o lote que falha.
 */
class AjustesPostgreTest {

	/**
	 * Used unquoted in CREATE and DROP DATABASE, where PostgreSQL folds names to lower case.
	 * Keeping it lower case makes bancoExiste and conectar see the same name.
	 */
	private static final String BANCO = "esocial_teste_ajustes";

	/** Colunas que as classes refazem como VARCHAR(36). */
	private static final List<String> COLUNAS = List.of("VERSAO_HISTORICO.IDVERSAOHISTORICO",
			"TCE_CATEGORIAOBJETODESPESA.IDTCECATEGORIAOBJETODESPESA", "TCE_TIPOOBJETODESPESA.IDTCETIPOOBJETODESPESA",
			"TCE_TIPOOBJETODESPESA.IDTCECATEGORIAOBJETODESPESA", "TCE_OBJETODESPESA.IDTCEOBJETODESPESA",
			"TCE_OBJETODESPESA.IDTCECATEGORIAOBJETODESPESA", "TCE_OBJETODESPESA.IDTCETIPOOBJETODESPESA",
			"TCE_OBJETODESPESA.IDCLIENTE", "TCE_OBJETODESPESA.IDUSUARIOCRIADOR", "TCE_OBJETODESPESA.IDUSUARIOATUALIZADOR",
			"TCE_UNIDADEMEDIDA.IDTCEUNIDADEMEDIDA", "UNIDADE.IDUNIDADE", "UNIDADE.UNIDADERELACIONADA", "UNIDADE.IDCLIENTE",
			"UNIDADE.IDUSUARIOCRIADOR", "UNIDADE.IDUSUARIOATUALIZADOR", "PRODUTO.IDTCEOBJETODESPESA",
			"PRODUTO.CODIGOUNIDADEFORNECIMENTO", "TCE_TIPOENTRADACOMBUSTIVEL.IDTCETIPOENTRADACOMBUSTIVEL",
			"TCE_TIPOSAIDACOMBUSTIVEL.IDTCETIPOSAIDACOMBUSTIVEL", "TIPOMOVIMENTACAO.IDTIPOMOVIMENTACAO",
			"TIPOMOVIMENTACAO.IDCLIENTE", "TIPOMOVIMENTACAO.IDUSUARIOCRIADOR", "TIPOMOVIMENTACAO.IDUSUARIOATUALIZADOR",
			"TIPOMOVIMENTACAO.TIPOENTRADA", "TIPOMOVIMENTACAO.TIPOSAIDA", "MOVIMENTOSAIDA.IDMOVIMENTOSAIDA",
			"MOVIMENTOSAIDA.IDCLIENTE", "MOVIMENTOSAIDA.IDUSUARIOCRIADOR", "MOVIMENTOSAIDA.IDUSUARIOATUALIZADOR",
			"MOVIMENTOSAIDA.IDTIPOMOVIMENTACAO", "MOVIMENTOENTRADA.IDMOVIMENTOENTRADA", "MOVIMENTOENTRADA.IDCLIENTE",
			"MOVIMENTOENTRADA.IDUSUARIOCRIADOR", "MOVIMENTOENTRADA.IDUSUARIOATUALIZADOR", "MOVIMENTOENTRADA.IDTRANSFERENCIA",
			"MOVIMENTOENTRADA.IDMOVIMENTOSAIDA", "MOVIMENTOENTRADA.IDTIPOMOVIMENTACAO",
			"MULTIPLICADORPRODUTO.IDMULTIPLICADORPRODUTO", "MULTIPLICADORPRODUTO.IDCLIENTE",
			"ENTRADAPRODUTO.IDMOVIMENTOENTRADA", "ENTRADAPRODUTO.IDMULTIPLICADORPRODUTO", "SAIDAPRODUTO.IDMOVIMENTOSAIDA",
			"SAIDAPRODUTO.IDMULTIPLICADORPRODUTO", "REGISTROTRANSMISSAO.IDMOVIMENTOSAIDA",
			"OCORRENCIAPRODUTO.IDOCORRENCIAPRODUTO", "OCORRENCIAPRODUTO.IDCLIENTE", "OCORRENCIAPRODUTO.IDUSUARIOCRIADOR",
			"OCORRENCIAPRODUTO.IDUSUARIOATUALIZADOR", "PRODUTOOCORRENCIA.IDOCORRENCIAPRODUTO",
			"SOLICITACAORETIRADA.IDSOLICITACAORETIRADA", "SOLICITACAORETIRADA.IDCLIENTE",
			"SOLICITACAORETIRADA.IDUSUARIOCRIADOR", "SOLICITACAORETIRADA.IDUSUARIOATUALIZADOR",
			"SOLICITACAOPRODUTO.IDSOLICITACAORETIRADA");

	/**
	 * Constraints criadas ou renomeadas sem limite de versão, e as foreign keys que o banco já tinha e
	 * que as classes tiram para refazer a coluna: essas voltam também abaixo do limite.
	 */
	private static final List<String> SEMPRE = List.of("PK_VERSAO_HISTORICO", "PK_TCE_CATOBJDESP", "AK_TCE_CATOBJDESP_01",
			"FK_TCE_OBJDESP_TCE_CATOBJDESP", "PK_TCE_OBJETODESPESA", "FK_PRODUTO_TCE_OBJETODESPESA",
			"PK_TCE_TIPOOBJETODESPESA", "FK_TCE_OBJDESP_TCE_TPOBJDESP", "AK_TCE_OBJETODESPESA_01", "PK_TCE_UNIDADEMEDIDA",
			"FK_UNIDADE_TCE_UNIDADEMEDIDA", "PK_UNIDADE", "AK_UNIDADE_01", "AK_TCE_TIPOENTCOMBUSTIVEL_01",
			"PK_TCE_TIPOENTRADACOMBUSTIVEL", "FK_TPMOVI_TCE_TPENTCOMB", "PK_TCE_TIPOSAIDACOMBUSTIVEL",
			"FK_TPMOVI_TCE_TPSAICOMB", "PK_TIPOMOVIMENTACAO", "FK_MOVIENT_TPMOVI", "FK_MOVISAI_TPMOVI", "PK_MOVIMENTOSAIDA",
			"FK_SAIDAPRODUTO_MOVIMENTOSAIDA", "AK_MOVIMENTOSAIDA_01", "PK_MOVIMENTOENTRADA", "FK_ENTPROD_MOVIENT",
			"AK_MOVIMENTOENTRADA_01", "PK_MULTIPLICADORPRODUTO", "PK_OCORRENCIAPRODUTO", "FK_PRODOCORR_OCORRPROD",
			"AK_OCORRENCIAPRODUTO_01", "PK_SOLICITACAORETIRADA", "AK_SOLICITACAORETIRADA_01", "FK_TCE_TPOBJDESP_REGREC",
			"FK_PRODUTO_UNIDADE", "FK_MOVIENT_MOVISAI", "FK_MOVIENT_TRANSF", "FK_ENTPROD_MULTPROD", "FK_SAIPROD_MULTPROD",
			"FK_SOLIPROD_SOLIRET");

	/** Constraints e índices que só existem acima do limite de versão de cada um. */
	private static final List<String> COM_LIMITE = List.of("AK_TCE_OBJETODESPESA_02", "AK_UNIDADE_02",
			"AK_TIPOMOVIMENTACAO_02", "AK_MULTIPLICADORPRODUTO_03", "AK_OCORRENCIAPRODUTO_02", "IDX_DEPOSITO_01",
			"AK_COTAFINANCEIRA_01", "IDX_COMPARTILHAMENTOTABELA_01",
			"AK_CLASSIFICACAOPRODUTO_02", "IDX_CLASSIFICACAOPRODUTO_01", "IDX_CLASSIFICACAOPRODUTO_02",
			"IDX_CENTROCUSTO_01", "AK_DERIVACAOCOMPONENTE_01", "AK_DERIVACAOCOMPONENTE_02", "IDX_DERIVACAOCOMPONENTE_01",
			"IDX_DERIVACAOCOMPONENTE_02", "IDX_ENTRADAPRODUTO", "IDX_FORNECEDOR_01", "IDX_MOVIMENTOSAIDA", "IDX_PESSOA_01",
			"IDX_PESSOA_02", "IDX_PESSOA_03", "IDX_PRODUTO_01", "IDX_SAIDAPRODUTO", "IDX_SAIDAPRODUTOENTRADA",
			"IDX_SAIDAPRODUTOENTRADA_02", "IDX_TCE_OBJETODESPESA_01", "AK_TIPOMOVIMENTACAO_01", "IDX_UNIDADE_01");

	/** Nomes antigos que as classes removem. */
	private static final List<String> REMOVIDAS = List.of("PK_TCE_CATEGORIAOBJETODESPESA",
			"AK_TCE_CATEGORIAOBJETODESPESA_01", "FK_TCE_OBJETODESPESA_TCE_CATEGORIAOBJETODESPESA",
			"FK_TCE_TIPOOBJETODESPESA_REGISTRORECEPCAO", "FK_TCE_OBJETODESPESA_TCE_TIPOOBJETODESPESA",
			"AK_TCE_TIPOENTRADACOMBUSTIVEL_01", "FK_TIPOMOVIMENTACAO_TCE_TIPOENTRADACOMBUSTIVEL",
			"FK_TIPOMOVIMENTACAO_TCE_TIPOSAIDACOMBUSTIVEL", "FK_MOVIMENTOENTRADA_TIPOMOVIMENTACAO",
			"FK_MOVIMENTOSAIDA_TIPOMOVIMENTACAO", "FK_MOVIMENTOENTRADA_MOVIMENTOSAIDA", "FK_MOVIMENTOENTRADA_TRANSFERENCIA",
			"FK_ENTRADAPRODUTO_MOVIMENTOENTRADA", "FK_ENTRADAPRODUTO_MULTIPLICADORPRODUTO",
			"FK_SAIDAPRODUTO_MULTIPLICADORPRODUTO", "FK_PRODUTOOCORRENCIA_OCORRENCIAPRODUTO",
			"FK_SOLICITACAOPRODUTO_SOLICITACAORETIRADA");

	/**
	 * Returns, for each TABLE.COLUMN in COLUNAS, its sorted, comma-joined, trimmed values as they
	 * stood right after the script ran and before any adjustment class touched the database.
	 */
	private Map<String, String> ajustar(double versaoBanco) throws Exception {
		// Dropping first means each run starts from the script alone, whatever an earlier run or
		// test left behind.
		ApoioTeste.apagarBanco(BANCO);
		try (Connection c = ApoioTeste.conectar("postgres"); Statement st = c.createStatement()) {
			// CREATE DATABASE cannot run inside a transaction block. This connection keeps JDBC's
			// default auto-commit, so the statement runs on its own.
			st.executeUpdate("CREATE DATABASE " + BANCO);
		}
		Map<String, String> antes = new LinkedHashMap<>();
		try (Connection c = ApoioTeste.conectar(BANCO); Statement st = c.createStatement();
				InputStream sql = getClass().getResourceAsStream("/ajustes-postgre.sql")) {
			// The whole script is sent in one execute call as a single string of
			// semicolon-separated statements.
			st.execute(new String(sql.readAllBytes(), StandardCharsets.UTF_8));
			for (String coluna : COLUNAS) {
				// Trimmed here, while the after-values are read untrimmed from the converted
				// VARCHAR columns, so a conversion that kept the CHAR padding shows up as a
				// mismatch.
				antes.put(coluna, valores(st, coluna, true));
			}
		}

		// Each adjustment class does all its work in its constructor, using the full URL that
		// includes the test database name. The instances are not kept.
		String url = BD_URL + BANCO;
		String tipo = "POSTGRESQL";
		new AjustesVersaoHistoricoPostgre(BD_USUARIO, BD_SENHA, url, tipo);
		// Only the constructors that receive versaoBanco can vary with it. The 1.0 run relies on
		// them leaving out every COM_LIMITE name.
		new AjustesTceCategoriaObjetoDespesaPostgre(BD_USUARIO, BD_SENHA, url, tipo, versaoBanco);
		new AjustesTceObjetoDespesaPostgre(BD_USUARIO, BD_SENHA, url, tipo, versaoBanco);
		new AjustesTceTipoObjetoDespesaPostgre(BD_USUARIO, BD_SENHA, url, tipo);
		new AjustesTceUnidadeMedidaPostgre(BD_USUARIO, BD_SENHA, url, tipo);
		new AjustesUnidadePostgre(BD_USUARIO, BD_SENHA, url, tipo, versaoBanco);
		new AjustesTceTipoEntradaCombustivelPostgre(BD_USUARIO, BD_SENHA, url, tipo);
		new AjustesTceTipoSaidaCombustivelPostgre(BD_USUARIO, BD_SENHA, url, tipo);
		new AjustesTipoMovimentacaoPostgre(BD_USUARIO, BD_SENHA, url, tipo, versaoBanco);
		new AjustesMovimentoSaidaPostgre(BD_USUARIO, BD_SENHA, url, tipo, versaoBanco);
		new AjustesMovimentoEntradaPostgre(BD_USUARIO, BD_SENHA, url, tipo, versaoBanco);
		new AjustesMultiplicadorProdutoPostgre(BD_USUARIO, BD_SENHA, url, tipo, versaoBanco);
		new AjustesOcorrenciaProdutoPostgre(BD_USUARIO, BD_SENHA, url, tipo, versaoBanco);
		new AjustesSolicitacaoRetiradaPostgre(BD_USUARIO, BD_SENHA, url, tipo, versaoBanco);
		// Runs last, after every column conversion above.
		new CriarUniquesPostgre(BD_USUARIO, BD_SENHA, url, tipo, versaoBanco);
		return antes;
	}

	/** Valores da coluna em ordem; aparar tira os espaços que o CHAR(36) acrescenta. */
	private static String valores(Statement st, String coluna, boolean aparar) throws Exception {
		// Splits TABLE.COLUMN in two. A name without a dot would make partes[1] throw
		// ArrayIndexOutOfBoundsException.
		String[] partes = coluna.split("\\.");
		String expr = aparar ? "TRIM(" + partes[1] + ")" : partes[1];
		// ORDER BY inside STRING_AGG makes the text independent of row order, so rows b then a
		// give a,b both before and after. An empty table yields SQL NULL, which getString returns
		// as null on both sides.
		try (ResultSet rs = st.executeQuery(
				"SELECT STRING_AGG(" + expr + ", ',' ORDER BY " + expr + ") FROM " + partes[0])) {
			// An aggregate without GROUP BY always yields exactly one row, so the result of next()
			// needs no check.
			rs.next();
			return rs.getString(1);
		}
	}

	private Set<String> nomesNoCatalogo() throws Exception {
		Set<String> nomes = new HashSet<>();
		// Constraint names come from pg_constraint in every schema, index names only from public.
		// UNION removes the duplicate when a key and its index share a name. Upper-casing matches
		// the upper-case lists, since unquoted names are stored in lower case.
		try (Connection c = ApoioTeste.conectar(BANCO); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT UPPER(conname) FROM pg_constraint "
						+ "UNION SELECT UPPER(indexname) FROM pg_indexes WHERE schemaname = 'public'")) {
			while (rs.next()) {
				nomes.add(rs.getString(1));
			}
		}
		return nomes;
	}

	@Test
	void converteAsChavesERecriaConstraintsEIndices() throws Exception {
		// The expectations treat 2.0 as above every version limit, so all COM_LIMITE names must
		// exist afterwards.
		Map<String, String> antes = ajustar(2.0);

		// Collects every mismatch instead of stopping at the first, so one run reports all the
		// columns that came out wrong.
		List<String> erradas = new ArrayList<>();
		// information_schema holds unquoted names in lower case, hence LOWER on both parameters.
		try (Connection c = ApoioTeste.conectar(BANCO); Statement st = c.createStatement();
				PreparedStatement tipo = c.prepareStatement("SELECT data_type, character_maximum_length "
						+ "FROM information_schema.columns WHERE table_name = LOWER(?) AND column_name = LOWER(?)")) {
			for (String coluna : COLUNAS) {
				String[] partes = coluna.split("\\.");
				tipo.setString(1, partes[0]);
				tipo.setString(2, partes[1]);
				try (ResultSet rs = tipo.executeQuery()) {
					rs.next();
					// Builds for example character varying(36) a,b from the type, the length and
					// the untrimmed values. That is compared with the expected type followed by
					// the trimmed before-values, so type and data are checked in one string.
					String depois = rs.getString(1) + "(" + rs.getInt(2) + ") " + valores(st, coluna, false);
					if (!depois.equals("character varying(36) " + antes.get(coluna))) {
						erradas.add(coluna + ": " + depois + " <> " + antes.get(coluna));
					}
				}
			}
		}
		// Comparing against an empty list makes a failure print the full list of wrong columns.
		assertEquals(List.of(), erradas);

		Set<String> nomes = nomesNoCatalogo();
		// Each filter keeps only the names that break the rule, so a failure lists exactly the
		// missing or leftover names.
		assertEquals(List.of(), SEMPRE.stream().filter(n -> !nomes.contains(n)).toList());
		assertEquals(List.of(), COM_LIMITE.stream().filter(n -> !nomes.contains(n)).toList());
		// The old long names must be gone even though their short replacements in SEMPRE exist.
		assertEquals(List.of(), REMOVIDAS.stream().filter(nomes::contains).toList());

		// AK_DERIVACAOCOMPONENTE_02: o mesmo código, cliente e pai com outro id é repetido.
		try (Connection c = ApoioTeste.conectar(BANCO); Statement st = c.createStatement()) {
			// Runs in auto-commit, so the rejected insert leaves nothing behind. The database is
			// recreated by the next ajustar anyway.
			assertThrows(SQLException.class, () -> st.executeUpdate(
					"INSERT INTO DERIVACAOCOMPONENTE VALUES ('dc-3', 'Q', 'Outro', 'cli-1', 2, 'dc-1')"));
		}
	}

	@Test
	void abaixoDosLimitesDeVersaoNadaDoQueElesGuardamECriado() throws Exception {
		// Only the constraint and index names are checked at this version. The column conversion
		// is covered by the 2.0 run.
		ajustar(1.0);

		Set<String> nomes = nomesNoCatalogo();
		assertEquals(List.of(), SEMPRE.stream().filter(n -> !nomes.contains(n)).toList());
		// The reverse of the 2.0 check: any COM_LIMITE name present is a failure.
		assertEquals(List.of(), COM_LIMITE.stream().filter(nomes::contains).toList());
	}
}
