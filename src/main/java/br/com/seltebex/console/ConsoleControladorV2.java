/*
 * Drives a console update of two deployed WAR files in the webapps directory given as the first
 * argument. The current settings are read from conta.war and contaBackend.war into the fields,
 * which carry them across the update. For that reason lerConfig must run before validation and
 * before both update steps. The front-end is updated first. The back-end step first makes sure the
 * database exists, then replaces the back-end WAR and writes the saved settings into it.
 */
package br.com.seltebex.console;

import br.com.seltebex.atualizador.Atualizador;
import br.com.seltebex.atualizador.DadosBack;
import br.com.seltebex.atualizador.DadosFront;
import br.com.seltebex.banco.ConexaoUtil;

import java.io.File;

public class ConsoleControladorV2 {

	private String urlESocial;
	private String urlContaFrontend;
	private String bdSenha;
	private String bdTipo;
	private String bdUrl;
	private String bdUsuario;
	private String licenca;
	private String urlBackendConta;
	private String urlFrontendConta;

	/**
	 * Stops with a message, without updating anything, when no directory is given or any required
	 * setting is blank.
	 */
	public void carregarVariaveis(String[] args) {
		if (args == null || args.length == 0) {
			System.out.println("Não foi informado o caminho do diretório webapps.");
			return;
		}
		Atualizador atualizador = new Atualizador();
		atualizador.setDestinoAtualizacao(new File(args[0]));
		atualizador.carregarArquivosAtualizacao();
		lerConfig(atualizador);
		if (!validarSeTodosCamposForamPreenchidos()) {
			System.out.println("Erro com a leitura dos arquivos configs");
			return;
		}
		atualizarFront(atualizador);
		atualizarBack(atualizador);
	}

	private Atualizador lerConfig(Atualizador atualizador) {
		// With no destination the fields stay null, so the validation that follows fails.
		if (atualizador.getDestinoAtualizacao() != null) {
			File frontAtual = new File(atualizador.getDestinoAtualizacao(), "conta.war");
			DadosFront dadosFront = atualizador.lerConfigFront(frontAtual);
			this.urlESocial = dadosFront.getUrlContaBackend();
			this.urlContaFrontend = dadosFront.getUrlContaFrontend();

			File backAtual = new File(atualizador.getDestinoAtualizacao(), "contaBackend.war");
			DadosBack dadosBack = atualizador.lerConfigBack(backAtual);
			this.bdSenha = dadosBack.getBdSenha();
			this.bdTipo = dadosBack.getBdTipo();
			this.bdUrl = dadosBack.getBdUrl();
			this.bdUsuario = dadosBack.getBdUsuario();
			// licenca is copied into the new back-end but, unlike the other fields, is not checked
			// by the validation.
			this.licenca = dadosBack.getLicencaSemRegra();
			this.urlBackendConta = dadosBack.getUrlBackendConta();
			this.urlFrontendConta = dadosBack.getUrlFrontendConta();
		}
		return atualizador;
	}

	private boolean validarSeTodosCamposForamPreenchidos() {
		if (!verificaPreenchido(this.urlESocial)) {
			return false;
		}
		if (!verificaPreenchido(this.urlContaFrontend)) {
			return false;
		}
		if (!verificaPreenchido(this.bdSenha)) {
			return false;
		}
		if (!verificaPreenchido(this.bdTipo)) {
			return false;
		}
		if (!verificaPreenchido(this.bdUrl)) {
			return false;
		}
		if (!verificaPreenchido(this.bdUsuario)) {
			return false;
		}
		if (!verificaPreenchido(this.urlBackendConta)) {
			return false;
		}
		if (!verificaPreenchido(this.urlFrontendConta)) {
			return false;
		}
		return true;
	}
	
	private boolean verificaPreenchido(String campo) {
		if (campo == null) {
			return false;
		}
		// Whitespace-only values count as blank, the same as null.
		if (campo.trim().isEmpty()) {
			return false;
		}
		return true;
	}

	private Atualizador atualizarFront(Atualizador atualizador) {
		// Setar as variaveis para a atualização no front.
		atualizador.atualizarWarFrontDestino();
		// The saved URLs are reapplied to the front-end WAR after it has been replaced.
		DadosFront dadosFront = new DadosFront(this.urlESocial, this.urlContaFrontend);
		atualizador.atualizarConfigWarFront(dadosFront);
		System.out.println("Atualização do front-end foi concluída.");
		return atualizador;
	}

	private Atualizador atualizarBack(Atualizador atualizador) {
		ConexaoUtil conexao = new ConexaoUtil();
		// Runs before the back-end WAR is replaced. A RuntimeException from it propagates out of
		// carregarVariaveis and leaves the back-end WAR untouched, although the front-end update
		// has already happened.
		conexao.processarAtualizacaoBanco(this.bdUsuario, this.bdSenha, this.bdUrl, this.bdTipo);

		// Atualiza o back-end
		atualizador.atualizarWarBackDestino();
		DadosBack dadosBack = new DadosBack(this.bdUrl, this.bdUsuario, this.bdSenha, this.bdTipo, this.urlBackendConta, this.urlFrontendConta);
		dadosBack.setLicencaSemRegra(this.licenca);
		atualizador.atualizarConfigWarBack(dadosBack);
		System.out.println("Atualização do back-end foi concluída.");
		return atualizador;
	}

}
