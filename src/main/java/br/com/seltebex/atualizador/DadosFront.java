/*
 * Plain holder passed from lerConfigFront to streamCopyConfigWarFront; urlContaBackend is the
 * value that config.json stores under the urlConta key.
 */
package br.com.seltebex.atualizador;

/**
 * Holds the URLs that go into the front's config.json: urlConta (the back-end) and urlContaFrontend.
 */
public class DadosFront {
	private String urlContaBackend;
	private String urlContaFrontend;

	public String getUrlContaBackend() {
		return urlContaBackend;
	}

	public void setUrlContaBackend(String urlContaBackend) {
		this.urlContaBackend = urlContaBackend;
	}

	public String getUrlContaFrontend() {
		return urlContaFrontend;
	}

	public void setUrlContaFrontend(String urlContaFrontend) {
		this.urlContaFrontend = urlContaFrontend;
	}

	/**
	 * Leaves urlContaFrontend null, which streamCopyConfigWarFront would write as the text null.
	 */
	public DadosFront(String urlContaBackend) {
		super();
		this.urlContaBackend = urlContaBackend;
	}

	public DadosFront(String urlContaBackend, String urlContaFrontend) {
		super();
		this.urlContaBackend = urlContaBackend;
		this.urlContaFrontend = urlContaFrontend;
	}

	public DadosFront() {
		super();
	}

}
