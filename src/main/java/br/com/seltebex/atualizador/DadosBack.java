/*
 * Carries the back-end settings between config.properties and the update:
 * Atualizador.lerConfigBack fills it and streamCopyConfigWarBack writes its values back. The
 * licence flag is stored as S or N. getLicenca and setLicenca translate it to SIM or NÃO, while
 * the SemRegra pair passes the stored text through unchanged, with N for null.
 */
package br.com.seltebex.atualizador;

public class DadosBack {
	private String bdUrl;
	private String bdUsuario;
	private String bdSenha;
	private String bdTipo;
	private String urlBackendConta;
	private String urlFrontendConta;
	private String licenca;

	/**
	 * Blank values count as missing, so a properties file without bdUrl gets this default written
	 * back.
	 */
	public String getBdUrl() {
		if (bdUrl == null || bdUrl.trim().isEmpty()) {
			// colocando um default para constar algo na hora de ir para as configurações;
			return "jdbc:postgresql://localhost:5432/conta";
		}
		return bdUrl;
	}

	public void setBdUrl(String bdUrl) {
		this.bdUrl = bdUrl;
	}

	public String getBdUsuario() {
		return bdUsuario;
	}

	public void setBdUsuario(String bdUsuario) {
		this.bdUsuario = bdUsuario;
	}

	public String getBdSenha() {
		return bdSenha;
	}

	public void setBdSenha(String bdSenha) {
		this.bdSenha = bdSenha;
	}

	public String getBdTipo() {
		return bdTipo;
	}

	public void setBdTipo(String bdTipo) {
		this.bdTipo = bdTipo;
	}

	public String getUrlBackendConta() {
		return urlBackendConta;
	}

	public void setUrlBackendConta(String urlBackendConta) {
		this.urlBackendConta = urlBackendConta;
	}

	public String getUrlFrontendConta() {
		return urlFrontendConta;
	}

	public void setUrlFrontendConta(String urlFrontendConta) {
		this.urlFrontendConta = urlFrontendConta;
	}

	/**
	 * Leaves licenca null, which getLicencaSemRegra reports as N.
	 */
	public DadosBack(String bdUrl, String bdUsuario, String bdSenha, String bdTipo, String urlBackendConta,
			String urlFrontendConta) {
		super();
		this.bdUrl = bdUrl;
		this.bdUsuario = bdUsuario;
		this.bdSenha = bdSenha;
		this.bdTipo = bdTipo;
		this.urlBackendConta = urlBackendConta;
		this.urlFrontendConta = urlFrontendConta;
	}

	public DadosBack() {
		super();
	}

	public String getLicenca() {
		return "S".equals(licenca) ? "SIM" : "NÃO";
	}

	/**
	 * Anything but exactly SIM, including null, stores N.
	 */
	public void setLicenca(String licenca) {
		if ("SIM".equals(licenca)) {
			this.licenca = "S";
		} else {
			this.licenca = "N";
		}
	}

	public String getLicencaSemRegra() {
		if (licenca == null) {
			return "N";
		}
		return licenca;
	}

	public void setLicencaSemRegra(String licenca) {
		this.licenca = licenca;
	}

}
