/*
 * Replaces the deployed front and back war files in destinoAtualizacao with copies bundled on the
 * classpath, and carries their existing settings over. carregarArquivosAtualizacao must run first.
 * It extracts the new wars to the temp directory and sets frontNovo and backNovo; without them
 * lerConfigFront and lerConfigBack return empty objects. The read methods must see the old wars,
 * before atualizarWarFrontDestino and atualizarWarBackDestino swap them. lerConfigBack also fills
 * instance fields, poolConexao among them, that the back rewrite uses. atualizarConfigWarFront and
 * atualizarConfigWarBack then rewrite the config files inside the newly deployed wars from
 * DadosFront and DadosBack.
 */
package br.com.seltebex.atualizador;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Atualizador {

	/**
	 * Path of the new front war in the temp directory, set by carregarArquivosAtualizacao;
	 * lerConfigFront reads nothing while it is null.
	 */
	private File frontNovo;
	private File backNovo;
	/**
	 * Directory holding the deployed conta.war and contaBackend.war, and beside them the conta and
	 * contaBackend directories that are removed on update.
	 */
	private File destinoAtualizacao;
	/**
	 * This field and the four below are filled by lerConfigBack from the old config.properties; of
	 * these, streamCopyConfigWarBack uses only poolConexao.
	 */
	private String pgDumpCaminho;
	private String localBkpBanco;
	private String baseUnicoCliente;
	private String diaSemanaFazerBkp;
	private String poolConexao;
	public static final int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * Moves the current conta.war aside to conta-old.war first, because Files.copy without
	 * REPLACE_EXISTING fails when the target exists. The old war is deleted only after the copy
	 * succeeds, so a failed copy leaves it as conta-old.war. Files.move also fails when
	 * conta-old.war is already there, and any IOException is only printed.
	 */
	public void atualizarWarFrontDestino() {
		File frontAtual = new File(destinoAtualizacao, "conta.war");
		Path pathAtual = Paths.get(frontAtual.getAbsoluteFile().toURI());
		Path temp = null;
		try {
			if (Files.exists(pathAtual)) {
				// Precisa remover o .war antigo;
				String antigo = destinoAtualizacao.getAbsolutePath() + "/conta-old.war";
				temp = Paths.get(antigo);
				Files.move(pathAtual, temp);
			}
			// frontNovo must already be set; a null here throws a NullPointerException, which the
			// IOException catch does not take.
			Path pathNovo = Paths.get(frontNovo.getAbsoluteFile().toURI());
			Files.copy(pathNovo, pathAtual);
			// temp is set only when a war was already deployed, so a first install removes no
			// directory.
			if (temp != null) {
				Files.delete(temp);
				// Precisa remover o diretorio antigo;
				File folder = new File(destinoAtualizacao, "conta");
				if (folder.exists()) {
					apagarDiretorioAntigo(folder);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes depth first because File.delete removes a directory only when it is empty. A plain
	 * file passed in skips the loop and is deleted directly. The boolean results of delete are not
	 * checked, so a file that stays also keeps its parent directories.
	 */
	public void apagarDiretorioAntigo(File folder) {
		if (folder.isDirectory()) {
			File[] arquivos = folder.listFiles();
			for (File toDelete : arquivos) {
				if (toDelete.isDirectory()) {
					apagarDiretorioAntigo(toDelete);
				} else {
					toDelete.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * Opens conta.war as a zip FileSystem, whose entry changes are written into the war when the
	 * try block closes it. config.json is moved to a temporary name so it can be read while a new
	 * config.json is written at the original path; errors are only printed.
	 */
	public void atualizarConfigWarFront(DadosFront dadosFront) {
		Path zipFilePath = Paths.get(new File(destinoAtualizacao, "conta.war").getAbsolutePath());

		try (FileSystem fs = FileSystems.newFileSystem(zipFilePath)) {
			Path source = fs.getPath("/assets/config/config.json");
			// Criando path temporario para uso;
			Path temp = fs.getPath("/assets/config/config_temp.json");
			if (Files.exists(temp)) {
				throw new IOException("temp file exists, generate another name");
			}
			// Movendo arquivo original para temporario;
			Files.move(source, temp);

			streamCopyConfigWarFront(temp, source, dadosFront);
			// Deleta o temporario;
			Files.delete(temp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reader and writer use the platform default charset, and newLine uses the platform line
	 * separator. The urlConta check cannot match the urlContaFrontend line, since there the key is
	 * followed by F rather than a quote. Example: the line "urlConta": "old", becomes two spaces,
	 * "urlConta": ", getUrlContaBackend() and a closing quote; a null URL is written as the text
	 * null.
	 */
	public void streamCopyConfigWarFront(Path src, Path dst, DadosFront dadosFront) throws IOException {
		String line;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(src)));
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(dst)))) {
			while ((line = br.readLine()) != null) {

				// The whole matching line is replaced, so anything else on it is dropped.
				// "urlConta" is the last key, so only "urlContaFrontend" ends with a comma.
				if (line.contains("\"urlContaFrontend\":")) {
					line = "  \"urlContaFrontend\": \"" + dadosFront.getUrlContaFrontend() + "\",";
				}
				if (line.contains("\"urlConta\":")) {
					line = "  \"urlConta\": \"" + dadosFront.getUrlContaBackend() + "\"";
				}

				bw.write(line);
				bw.newLine();
			}
		}
	}

	/**
	 * Same swap as atualizarWarFrontDestino for contaBackend.war, going through
	 * contaBackend-old.war and the contaBackend directory, with the new file read from backNovo.
	 */
	public void atualizarWarBackDestino() {
		File backAtual = new File(destinoAtualizacao, "contaBackend.war");
		Path pathAtual = Paths.get(backAtual.getAbsoluteFile().toURI());
		Path temp = null;
		try {
			if (Files.exists(pathAtual)) {
				// Precisa remover o .war antigo;
				String antigo = destinoAtualizacao.getAbsolutePath() + "/contaBackend-old.war";
				temp = Paths.get(antigo);
				Files.move(pathAtual, temp);
			}
			Path pathNovo = Paths.get(backNovo.getAbsoluteFile().toURI());
			Files.copy(pathNovo, pathAtual);
			if (temp != null) {
				Files.delete(temp);
				// Precisa remover o diretorio antigo;
				File folder = new File(destinoAtualizacao, "contaBackend");
				if (folder.exists()) {
					apagarDiretorioAntigo(folder);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same temp-entry rewrite as atualizarConfigWarFront, here on
	 * WEB-INF/classes/config.properties inside contaBackend.war.
	 */
	public void atualizarConfigWarBack(DadosBack dadosBack) {
		Path zipFilePath = Paths.get(new File(destinoAtualizacao, "contaBackend.war").getAbsolutePath());

		try (FileSystem fs = FileSystems.newFileSystem(zipFilePath)) {
			Path source = fs.getPath("/WEB-INF/classes/config.properties");
			// Criando path temporario para uso;
			Path temp = fs.getPath("/WEB-INF/classes/config_temp.properties");
			if (Files.exists(temp)) {
				throw new IOException("temp file exists, generate another name");
			}
			// Movendo arquivo original para temporario;
			Files.move(source, temp);

			streamCopyConfigWarBack(temp, source, dadosBack);
			// Deleta o temporario;
			Files.delete(temp);
		} catch (IOException e) {
			// Sobe para quem chamou, que mostra o erro em vez de dar a atualização por concluída.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Each line containing a known key is replaced whole by key=value, and later checks run on the
	 * replaced text. poolConexao comes from this object's field, filled by lerConfigBack or the
	 * setter, not from dadosBack. Keys not met in the file are appended after the loop:
	 * poolConexao only when non-empty, and buscarLicenca always, for example buscarLicenca=N when
	 * no licence value was set.
	 */
	public void streamCopyConfigWarBack(Path src, Path dst, DadosBack dadosBack) throws IOException {
		String line;
		boolean achouPoolConexao = false;
		boolean achouBuscarLicenca = false;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(src)));
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(dst)))) {
			while ((line = br.readLine()) != null) {
				// fazendo troca de valores para atualizar as configurações;
				if (line.contains("bdUrl=")) {
					line = "bdUrl=" + dadosBack.getBdUrl();
				}
				if (line.contains("bdUsuario=")) {
					line = "bdUsuario=" + dadosBack.getBdUsuario();
				}
				if (line.contains("bdSenha=")) {
					line = "bdSenha=" + dadosBack.getBdSenha();
				}
				if (line.contains("bdTipo=")) {
					line = "bdTipo=" + dadosBack.getBdTipo();
				}
				if (line.contains("urlBackendConta=")) {
					line = "urlBackendConta=" + dadosBack.getUrlBackendConta();
				}
				if (line.contains("urlFrontendConta=")) {
					line = "urlFrontendConta=" + dadosBack.getUrlFrontendConta();
				}
				if (line.contains("poolConexao=")) {
					achouPoolConexao = true;
					// A null or empty pool blanks the line, so the file keeps an empty line in its
					// place.
					if (poolConexao != null && !poolConexao.isEmpty()) {
						line = "poolConexao=" + poolConexao;
					} else {
						// desconfigura o pool, pois no antigo estava desconfigurado;
						line = "";
					}
				}
				if (line.contains("buscarLicenca=")) {
					achouBuscarLicenca = true;
					line = "buscarLicenca=" + dadosBack.getLicencaSemRegra();
				}

				bw.write(line);
				bw.newLine();
			}

			// Written even when nothing follows, so the rewritten file always gains one blank
			// line.
			bw.newLine();

			if (!achouPoolConexao && poolConexao != null && !poolConexao.isEmpty()) {
				line = "poolConexao=" + poolConexao;
				bw.write(line);
				bw.newLine();
			}

			if (!achouBuscarLicenca) {
				line = "buscarLicenca=" + dadosBack.getLicencaSemRegra();
				bw.write(line);
				bw.newLine();
			}

		}
	}

	/**
	 * Reads entries straight from the zip; ZipFile entry names have no leading slash, unlike the
	 * zip FileSystem paths used when writing. An empty DadosFront comes back when the file is
	 * missing, frontNovo is null, the entry is absent, or reading fails.
	 */
	public DadosFront lerConfigFront(File frontAtual) {
		DadosFront retorno = new DadosFront();
		if (frontAtual.exists() && frontNovo != null) {
			try (ZipFile zip = new ZipFile(frontAtual)) {

				ZipEntry item = zip.getEntry("assets/config/config.json");

				if (item != null) {

					try (InputStream is = zip.getInputStream(item);
							BufferedReader reader = new BufferedReader(new InputStreamReader(is));) {
						String inputLine;
						while ((inputLine = reader.readLine()) != null) {
							if (inputLine.contains("\"urlContaFrontend\":")) {
								inputLine = inputLine.replaceAll("\"urlContaFrontend\":", "");
								inputLine = inputLine.replaceAll("\"", "");
								inputLine = inputLine.replaceAll(",", "");
								retorno.setUrlContaFrontend(inputLine.trim());
							}
							if (inputLine.contains("\"urlConta\":")) {
								inputLine = inputLine.replaceAll("\"urlConta\":", "");
								inputLine = inputLine.replaceAll("\"", "");
								inputLine = inputLine.replaceAll(",", "");
								retorno.setUrlContaBackend(inputLine.trim());
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retorno;
	}

	/**
	 * Works like lerConfigFront, but on config.properties. It also stores pgDumpCaminho,
	 * localBkpBanco, baseUnicoCliente, diaSemanaFazerBkp and poolConexao on this object, keeping
	 * earlier values for keys the file lacks. A key repeated in the file ends up with the value
	 * from its last line.
	 */
	public DadosBack lerConfigBack(File backAtual) {
		DadosBack retorno = new DadosBack();
		if (backAtual.exists() && backNovo != null) {
			try (ZipFile zip = new ZipFile(backAtual)) {

				ZipEntry item = zip.getEntry("WEB-INF/classes/config.properties");

				if (item != null) {

					try (InputStream is = zip.getInputStream(item);
							BufferedReader reader = new BufferedReader(new InputStreamReader(is));) {
						String inputLine;
						while ((inputLine = reader.readLine()) != null) {
							// Every occurrence of the key text is removed and the rest is trimmed,
							// so bdUrl= jdbc:x gives jdbc:x.
							if (inputLine.contains("bdUrl=")) {
								inputLine = inputLine.replaceAll("bdUrl=", "");
								retorno.setBdUrl(inputLine.trim());
							}
							if (inputLine.contains("bdUsuario=")) {
								inputLine = inputLine.replaceAll("bdUsuario=", "");
								retorno.setBdUsuario(inputLine.trim());
							}
							if (inputLine.contains("bdSenha=")) {
								inputLine = inputLine.replaceAll("bdSenha=", "");
								retorno.setBdSenha(inputLine.trim());
							}
							if (inputLine.contains("bdTipo=")) {
								inputLine = inputLine.replaceAll("bdTipo=", "");
								retorno.setBdTipo(inputLine.trim());
							}
							if (inputLine.contains("urlBackendConta=")) {
								inputLine = inputLine.replaceAll("urlBackendConta=", "");
								retorno.setUrlBackendConta(inputLine.trim());
							}
							if (inputLine.contains("urlFrontendConta=")) {
								inputLine = inputLine.replaceAll("urlFrontendConta=", "");
								retorno.setUrlFrontendConta(inputLine.trim());
							}
							if (inputLine.contains("buscarLicenca=")) {
								inputLine = inputLine.replaceAll("buscarLicenca=", "");
								// precisa manter o N, pois é usado como regra nos metodos da licenca, se não
								// for somente S, entende que o N é para não buscar a licenca;
								retorno.setLicencaSemRegra(inputLine.trim());
							}
							if (inputLine.contains("pgDumpCaminho=")) {
								inputLine = inputLine.replaceAll("pgDumpCaminho=", "");
								pgDumpCaminho = inputLine.trim();
							}
							if (inputLine.contains("localBkpBanco=")) {
								inputLine = inputLine.replaceAll("localBkpBanco=", "");
								localBkpBanco = inputLine.trim();
							}
							if (inputLine.contains("baseUnicoCliente=")) {
								inputLine = inputLine.replaceAll("baseUnicoCliente=", "");
								baseUnicoCliente = inputLine.trim();
							}
							if (inputLine.contains("diaSemanaFazerBkp=")) {
								inputLine = inputLine.replaceAll("diaSemanaFazerBkp=", "");
								diaSemanaFazerBkp = inputLine.trim();
							}
							if (inputLine.contains("poolConexao=")) {
								inputLine = inputLine.replaceAll("poolConexao=", "");
								poolConexao = inputLine.trim();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retorno;
	}

	public File getFrontNovo() {
		return frontNovo;
	}

	public void setFrontNovo(File frontNovo) {
		this.frontNovo = frontNovo;
	}

	public File getBackNovo() {
		return backNovo;
	}

	public void setBackNovo(File backNovo) {
		this.backNovo = backNovo;
	}

	public File getDestinoAtualizacao() {
		return destinoAtualizacao;
	}

	public void setDestinoAtualizacao(File destinoAtualizacao) {
		this.destinoAtualizacao = destinoAtualizacao;
	}

	public String getPgDumpCaminho() {
		return pgDumpCaminho;
	}

	public void setPgDumpCaminho(String pgDumpCaminho) {
		this.pgDumpCaminho = pgDumpCaminho;
	}

	public String getLocalBkpBanco() {
		return localBkpBanco;
	}

	public void setLocalBkpBanco(String localBkpBanco) {
		this.localBkpBanco = localBkpBanco;
	}

	public String getBaseUnicoCliente() {
		return baseUnicoCliente;
	}

	public void setBaseUnicoCliente(String baseUnicoCliente) {
		this.baseUnicoCliente = baseUnicoCliente;
	}

	public String getDiaSemanaFazerBkp() {
		return diaSemanaFazerBkp;
	}

	public void setDiaSemanaFazerBkp(String diaSemanaFazerBkp) {
		this.diaSemanaFazerBkp = diaSemanaFazerBkp;
	}

	public String getPoolConexao() {
		return poolConexao;
	}

	public void setPoolConexao(String poolConexao) {
		this.poolConexao = poolConexao;
	}

	/**
	 * Copies each bundled war to java.io.tmpdir, deleting an earlier copy first. If a war is
	 * missing from the classpath, copyInputStreamToFile throws and the empty catch swallows it.
	 * The matching field then keeps its previous value, which is null on a fresh object.
	 */
	public void carregarArquivosAtualizacao() {
		ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		String nomeDiretorioTemp = System.getProperty("java.io.tmpdir");

		try (InputStream is = classloader.getResourceAsStream("conta.war");) {
			File front = new File(nomeDiretorioTemp + "/conta.war");
			if (front.exists()) {
				front.delete();
			}
			copyInputStreamToFile(is, front);
			setFrontNovo(front);
		} catch (IOException e) {
		}
		try (InputStream is = classloader.getResourceAsStream("contaBackend.war");) {
			File back = new File(nomeDiretorioTemp + "/contaBackend.war");
			if (back.exists()) {
				back.delete();
			}
			copyInputStreamToFile(is, back);
			setBackNovo(back);
		} catch (IOException e) {
		}
	}

	/**
	 * Overwrites the file (append false) in 8192-byte chunks until read returns -1; the caller's
	 * try-with-resources closes the input stream.
	 */
	private void copyInputStreamToFile(InputStream inputStream, File file) throws IOException {
		// getResourceAsStream returns null when the war is not on the classpath.
		if (inputStream == null) {
			throw new IOException("Arquivo " + file.getName() + " não encontrado no classpath");
		}

		try (FileOutputStream outputStream = new FileOutputStream(file, false);) {
			int read;
			byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
		}

	}
}
