package br.com.seltebex.atualizador;

/**
 * Holds the back-end URL that goes into the front's config.json.
 */
public class DadosFront {
	private String urlContaBackend;

	public String getUrlContaBackend() {
		return urlContaBackend;
	}

	public void setUrlContaBackend(String urlContaBackend) {
		this.urlContaBackend = urlContaBackend;
	}

	public DadosFront(String urlContaBackend) {
		super();
		this.urlContaBackend = urlContaBackend;
	}

	public DadosFront() {
		super();
	}

}
