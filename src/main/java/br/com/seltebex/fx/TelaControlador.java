/*
 * JavaFX controller for a desktop tool that updates a deployed front-end WAR and a deployed
 * back-end WAR. The user picks the new WAR files and then a destination folder ending in
 * "webapps"; the existing WARs there are read, and their settings fill the two configuration tabs.
 * liberarTab enables each configuration tab only when its new WAR and the destination are both
 * set. The update buttons check the fields and then pass them to a shared Atualizador, which also
 * holds every selected file. licenca carries a value read from the existing back-end config into
 * the back-end update.
 */
package br.com.seltebex.fx;

import br.com.seltebex.atualizador.Atualizador;
import br.com.seltebex.atualizador.DadosBack;
import br.com.seltebex.atualizador.DadosFront;
import br.com.seltebex.banco.ConexaoUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class TelaControlador {
	// CONTROLE DE ABAS
	@FXML
	private Tab tabNovo;
	@FXML
	private Tab tabConfFront;
	@FXML
	private Tab tabConfBack;

	// CONTROLE DA ABA NOVO
	@FXML
	private Label labelFrontNovo;
	@FXML
	private Label labelBackNovo;
	@FXML
	private Label labelDestinoAtuazacao;

	@FXML
	private Button buttonFrontNovo;
	@FXML
	private Button buttonBackNovo;
	@FXML
	private Button buttonDestinoAtualizacao;

	// CONTROLE DA ABA CONFIG FRONT
	@FXML
	private TextField textUrlESocial;
	@FXML
	private TextField textUrlContaFrontend;

	@FXML
	private Button buttonAtualizarFront;

	@FXML
	private ProgressBar progressBarFront;

	// CONTROLE DA ABA CONFIG BACK
	@FXML
	private TextField textBdUrl;
	@FXML
	private TextField textBdUsuario;
	@FXML
	private TextField textBdSenha;
	@FXML
	private ComboBox<String> cmbBdTipo;
	@FXML
	private TextField textUrlBackendConta;
	@FXML
	private TextField textUrlFrontendConta;

	@FXML
	private Button buttonAtualizarBack;

	@FXML
	private ProgressBar progressBarBack;

	/**
	 * Owner window for the file and directory choosers, supplied from outside through
	 * setPrimaryStage.
	 */
	private Stage primaryStage;

	/**
	 * Single Atualizador shared by every handler; it holds the new front and back WARs, the
	 * destination folder and the backup settings.
	 */
	private Atualizador atualizador;

	/**
	 * Licence value read by lerConfig from the existing back-end config and written back unchanged
	 * by acaoBotaoAtualizarBack. limparCampos does not clear it, so it keeps the value from the
	 * last destination that was read.
	 */
	private String licenca;

	public Stage getPrimaryStage() {
		return this.primaryStage;
	}

	public void setPrimaryStage(Stage primaryStage) {
		this.primaryStage = primaryStage;
	}

	// FUNCIONALIDADE ABA NOVO
	@FXML
	private void initialize() {
		// Created here, before any button handler can run, because each handler dereferences
		// atualizador.
		atualizador = new Atualizador();

		// If this preloads new WARs, the labels show fixed names and the choose buttons are
		// disabled, so the preloaded files cannot be replaced.
		atualizador.carregarArquivosAtualizacao();

		if (atualizador.getFrontNovo() != null) {
			labelFrontNovo.setText("esocial.war");
			buttonFrontNovo.setDisable(true);
		}
		if (atualizador.getBackNovo() != null) {
			labelBackNovo.setText("eSocialBackend.war");
			buttonBackNovo.setDisable(true);
		}

		// limparCampos later sets the value to "", which matches neither option and is treated as
		// missing by acaoBotaoAtualizarBack.
		cmbBdTipo.getItems().addAll("POSTGRESQL", "ORACLE");
	}

	@FXML
	private void acaoBotaoFrontNovo() {
		// The filter pattern is the exact file name, so only files named esocial.war are listed.
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilterFront = new FileChooser.ExtensionFilter("eSocial front-end",
				"esocial.war");
		fileChooser.getExtensionFilters().add(extFilterFront);
		// Clearing first also drops the destination, so each new selection forces the destination
		// to be chosen again and its config to be reread.
		limparCampos();
		// Cancelling the dialog returns null, which discards any earlier front selection and
		// empties the label below.
		atualizador.setFrontNovo(fileChooser.showOpenDialog(this.primaryStage));
		if (atualizador.getFrontNovo() != null) {
			labelFrontNovo.setText(atualizador.getFrontNovo().getAbsolutePath());
		} else {
			labelFrontNovo.setText("");
		}
		liberarTab();
	}

	@FXML
	private void acaoBotaoBackNovo() {
		FileChooser fileChooserBack = new FileChooser();
		FileChooser.ExtensionFilter extFilterBack = new FileChooser.ExtensionFilter("eSocial back-end",
				"eSocialBackend.war");
		fileChooserBack.getExtensionFilters().add(extFilterBack);
		limparCampos();
		// Same flow as the front chooser; a cancel clears the back selection.
		atualizador.setBackNovo(fileChooserBack.showOpenDialog(this.getPrimaryStage()));
		if (atualizador.getBackNovo() != null) {
			labelBackNovo.setText(atualizador.getBackNovo().getAbsolutePath());
		} else {
			labelBackNovo.setText("");
		}
		liberarTab();
	}

	@FXML
	private void acaoBotaoDestinoAtualizacao() {
		DirectoryChooser chooser = new DirectoryChooser();
		limparCampos();
		// A destination is kept only if it is non-null, the new front path does not start with it,
		// and the path ends with "webapps". For example, with destination /srv/webapps and front
		// /srv/webapps/esocial.war, the prefix test fails and erroMesmoArquivo is shown.
		atualizador.setDestinoAtualizacao(chooser.showDialog(this.getPrimaryStage()));
		if (atualizador.getDestinoAtualizacao() != null
				&& !labelFrontNovo.getText().startsWith(atualizador.getDestinoAtualizacao().getAbsolutePath())
				&& atualizador.getDestinoAtualizacao().getAbsolutePath().endsWith("webapps")) {
			labelDestinoAtuazacao.setText(atualizador.getDestinoAtualizacao().getAbsolutePath());
			// The existing config is read only for an accepted destination.
			lerConfig();
		} else if (atualizador.getDestinoAtualizacao() == null) {
			labelDestinoAtuazacao.setText("");
		} else {
			// Both alerts can appear one after the other when both conditions fail.
			if (labelFrontNovo.getText().startsWith(atualizador.getDestinoAtualizacao().getAbsolutePath())) {
				erroMesmoArquivo();
			}
			if (!atualizador.getDestinoAtualizacao().getAbsolutePath().endsWith("webapps")) {
				erroDestinoInvalido();
			}
			// Resetting to null makes liberarTab keep both config tabs disabled.
			atualizador.setDestinoAtualizacao(null);
			labelDestinoAtuazacao.setText("");
		}
		liberarTab();
	}

	@FXML
	private void acaoBotaoAtualizarFront() {
		// Disabled while running; every path reaches the re-enable at the end of the method.
		buttonAtualizarFront.setDisable(true);
		// Both URLs must be non-null and non-blank after trimming; otherwise nothing is written.
		if (textUrlESocial.getText() != null && !textUrlESocial.getText().trim().isEmpty()
				&& textUrlContaFrontend.getText() != null && !textUrlContaFrontend.getText().trim().isEmpty()) {
			progressBarFront.setProgress(0.0);

			// The progress values 0.33, 0.66 and 1.0 mark the WAR step, the config step and
			// completion.
			progressBarFront.setProgress(0.33);
			atualizador.atualizarWarFrontDestino();

			progressBarFront.setProgress(0.66);
			DadosFront dadosFront = new DadosFront(textUrlESocial.getText(), textUrlContaFrontend.getText());
			// The config step runs after the WAR step and receives the two URL fields wrapped in
			// DadosFront.
			atualizador.atualizarConfigWarFront(dadosFront);

			progressBarFront.setProgress(1.0);
			atualizacaoFrontConcluida();
		} else {
			erroCampos();
		}
		buttonAtualizarFront.setDisable(false);
	}

	@FXML
	private void acaoBotaoAtualizarBack() {
		buttonAtualizarBack.setDisable(true);
		// Fails if any of the six inputs is null or blank after trimming, so a password made only
		// of spaces is rejected. The combo value is checked with isEmpty, without trimming.
		if (cmbBdTipo.getValue() == null || cmbBdTipo.getValue().isEmpty() || textBdUrl.getText() == null
				|| textBdUrl.getText().trim().isEmpty() || textBdUsuario.getText() == null
				|| textBdUsuario.getText().trim().isEmpty() || textBdSenha.getText() == null
				|| textBdSenha.getText().trim().isEmpty() || textUrlBackendConta.getText() == null
				|| textUrlBackendConta.getText().trim().isEmpty() || textUrlFrontendConta.getText() == null
				|| textUrlFrontendConta.getText().trim().isEmpty()) {
			erroCampos();
		} else {
			try {
				// The database step runs first; if it throws, neither WAR step runs.
				new ConexaoUtil().processarAtualizacaoBanco(textBdUsuario.getText(), textBdSenha.getText(),
						textBdUrl.getText(), cmbBdTipo.getValue());

				progressBarBack.setProgress(0.0);
				progressBarBack.setProgress(0.33);
				atualizador.atualizarWarBackDestino();
				progressBarBack.setProgress(0.66);
				DadosBack dadosBack = new DadosBack(textBdUrl.getText(), textBdUsuario.getText(), textBdSenha.getText(),
						cmbBdTipo.getValue(), textUrlBackendConta.getText(), textUrlFrontendConta.getText());
				// Without a prior lerConfig this passes null.
				dadosBack.setLicencaSemRegra(licenca);
				atualizador.atualizarConfigWarBack(dadosBack);
				progressBarBack.setProgress(1.0);
				atualizacaoBackConcluida();
			} catch (Exception e) {
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Erro na atualiza\u00E7\u00E3o");
				alert.setHeaderText("Erro");
				alert.setContentText(e.getMessage());
				alert.showAndWait();
			}
		}
		buttonAtualizarBack.setDisable(false);
	}

	private void erroCampos() {
		Alert alert = new Alert(AlertType.ERROR);
		alert.setTitle("Erro na atualiza\u00E7\u00E3o");
		alert.setHeaderText("Campos obrigat\u00F3rios");
		alert.setContentText("Todos os campos s\u00E3o obrigat\u00F3rios.");
		alert.showAndWait();
	}

	/**
	 * Resets the destination, every config field and the progress bars. The three account URL
	 * fields get default values and are disabled so they cannot be edited. Whether cmbBdTipo is
	 * enabled is left to lerConfig.
	 */
	private void limparCampos() {
		atualizador.setDestinoAtualizacao(null);
		labelDestinoAtuazacao.setText("");
		textUrlESocial.setText("");
		textUrlContaFrontend.setText("http://portal.example:7474/conta");
		textUrlContaFrontend.setDisable(true);
		textBdUrl.setText("");
		textBdUsuario.setText("");
		textBdSenha.setText("");
		cmbBdTipo.setValue("");
		textUrlBackendConta.setText("http://portal.example:7474");
		textUrlBackendConta.setDisable(true);
		textUrlFrontendConta.setText("http://portal.example:7474/conta");
		textUrlFrontendConta.setDisable(true);
		// The backup settings of Atualizador are set to empty strings; this class never sets them
		// to anything else.
		atualizador.setPgDumpCaminho("");
		atualizador.setLocalBkpBanco("");
		atualizador.setBaseUnicoCliente("");
		atualizador.setDiaSemanaFazerBkp("");
		progressBarBack.setProgress(0.0);
		progressBarFront.setProgress(0.0);
	}

	private void erroMesmoArquivo() {
		Alert alert = new Alert(AlertType.ERROR);
		alert.setTitle("Erro na atualiza\u00E7\u00E3o");
		alert.setHeaderText("Mesmo arquivo selecionado");
		alert.setContentText(
				"O destino da atualiza\u00E7\u00E3o n\u00E3o pode ser o mesmo que contem os arquivos da aba \"Nova vers\u00E3o\".");
		alert.showAndWait();
	}

	private void erroDestinoInvalido() {
		Alert alert = new Alert(AlertType.ERROR);
		alert.setTitle("Erro na atualiza\u00E7\u00E3o");
		alert.setHeaderText("Destino invalido");
		alert.setContentText(
				"O destino da atualiza\u00E7\u00E3o n\u00E3o \u00E9 um destino valido, para ser aceito, o destino tem que ser dentro do webapps.");
		alert.showAndWait();
	}

	/**
	 * Example: with a new front chosen, no new back and a destination set, the destination button
	 * and the front tab are enabled and the back tab stays disabled. With neither new WAR set, the
	 * destination is also cleared.
	 */
	public void liberarTab() {
		if (atualizador.getFrontNovo() == null && atualizador.getBackNovo() == null) {
			buttonDestinoAtualizacao.setDisable(true);
			atualizador.setDestinoAtualizacao(null);
		} else {
			buttonDestinoAtualizacao.setDisable(false);
		}

		if (atualizador.getFrontNovo() == null || atualizador.getDestinoAtualizacao() == null) {
			tabConfFront.setDisable(true);
		} else {
			tabConfFront.setDisable(false);
		}

		if (atualizador.getBackNovo() == null || atualizador.getDestinoAtualizacao() == null) {
			tabConfBack.setDisable(true);
		} else {
			tabConfBack.setDisable(false);
		}
	}

	/**
	 * Expects the deployed apps as conta.war and contaBackend.war inside the destination. For each
	 * one it may warn about its timestamp, then copies the settings read into the fields.
	 */
	private void lerConfig() {
		// FUNCIONALIDADE ABA CONFIG FRONT
		if (atualizador.getDestinoAtualizacao() != null) {
			File frontAtual = new File(atualizador.getDestinoAtualizacao(), "conta.war");

			avisoArquivoDataIgualOuInferiorFront(frontAtual);

			DadosFront dadosFront = atualizador.lerConfigFront(frontAtual);
			// The front config's back-end URL fills the eSocial URL field.
			textUrlESocial.setText(dadosFront.getUrlContaBackend());
			textUrlContaFrontend.setText(dadosFront.getUrlContaFrontend());

			// FUNCIONALIDADE ABA CONFIG BACK
			File backAtual = new File(atualizador.getDestinoAtualizacao(), "contaBackend.war");

			avisoArquivoDataIgualOuInferiorBack(backAtual);

			DadosBack dadosBack = atualizador.lerConfigBack(backAtual);
			textBdSenha.setText(dadosBack.getBdSenha());
			licenca = dadosBack.getLicencaSemRegra();
			cmbBdTipo.setValue(dadosBack.getBdTipo());
			// When the existing config names a database type, the combo is locked so the type
			// cannot change; it is editable only when that type is null or empty.
			if (dadosBack.getBdTipo() != null && !dadosBack.getBdTipo().isEmpty()) {
				cmbBdTipo.setDisable(true);
			} else {
				cmbBdTipo.setDisable(false);
			}
			textBdUrl.setText(dadosBack.getBdUrl());
			textBdUsuario.setText(dadosBack.getBdUsuario());
			textUrlBackendConta.setText(dadosBack.getUrlBackendConta());
			textUrlFrontendConta.setText(dadosBack.getUrlFrontendConta());
		}
	}

	/**
	 * Warns when the deployed file was modified at the same moment as, or later than, the new one;
	 * equal times give compareTo 0 and still warn. It only warns and never blocks. It is skipped
	 * when conta.war is absent or no new front is chosen.
	 */
	private void avisoArquivoDataIgualOuInferiorFront(File frontAtual) {
		if (frontAtual.exists() && atualizador.getFrontNovo() != null) {
			BasicFileAttributes atributosAtual = null;
			Path pathAtual = Paths.get(frontAtual.getAbsoluteFile().toURI());
			BasicFileAttributes atributosNovo = null;
			Path pathNovo = Paths.get(atualizador.getFrontNovo().getAbsoluteFile().toURI());

			try {
				atributosAtual = Files.getFileAttributeView(pathAtual, BasicFileAttributeView.class).readAttributes();
				atributosNovo = Files.getFileAttributeView(pathNovo, BasicFileAttributeView.class).readAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}

			FileTime lastModifiedTimeAtual = atributosAtual.lastModifiedTime();
			FileTime lastModifiedTimeNovo = atributosNovo.lastModifiedTime();
			if (lastModifiedTimeAtual.compareTo(lastModifiedTimeNovo) >= 0) {
				Alert alert = new Alert(AlertType.WARNING);
				alert.setTitle("Aviso na atualiza\u00E7\u00E3o");
				alert.setHeaderText("Arquivo selecionado");
				alert.setContentText(
						"O arquivo da atualiza\u00E7\u00E3o do front-end pode ser de vers\u00E3o igual ou inferior ao arquivo atual.");
				alert.showAndWait();
			}
		}
	}

	/**
	 * Same timestamp check for contaBackend.war against the new back-end WAR.
	 */
	private void avisoArquivoDataIgualOuInferiorBack(File backAtual) {
		if (backAtual.exists() && atualizador.getBackNovo() != null) {
			BasicFileAttributes atributosAtual = null;
			Path pathAtual = Paths.get(backAtual.getAbsoluteFile().toURI());
			BasicFileAttributes atributosNovo = null;
			Path pathNovo = Paths.get(atualizador.getBackNovo().getAbsoluteFile().toURI());

			try {
				atributosAtual = Files.getFileAttributeView(pathAtual, BasicFileAttributeView.class).readAttributes();
				atributosNovo = Files.getFileAttributeView(pathNovo, BasicFileAttributeView.class).readAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}

			FileTime lastModifiedTimeAtual = atributosAtual.lastModifiedTime();
			FileTime lastModifiedTimeNovo = atributosNovo.lastModifiedTime();
			if (lastModifiedTimeAtual.compareTo(lastModifiedTimeNovo) >= 0) {
				Alert alert = new Alert(AlertType.WARNING);
				alert.setTitle("Aviso na atualiza\u00E7\u00E3o");
				alert.setHeaderText("Arquivo selecionado");
				alert.setContentText(
						"O arquivo da atualiza\u00E7\u00E3o do back-end pode ser de vers\u00E3o igual ou inferior ao arquivo atual.");
				alert.showAndWait();
			}
		}
	}

	/**
	 * Shown after the progress bar reaches 1.0; showAndWait blocks until the user closes it, and
	 * the button is re-enabled only after that.
	 */
	private void atualizacaoFrontConcluida() {
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.setTitle("Atualiza\u00E7\u00E3o do front-end");
		alert.setHeaderText("Atualiza\u00E7\u00E3o concluida");
		alert.setContentText("Atualiza\u00E7\u00E3o do front-end foi concluida com sucesso.");
		alert.showAndWait();
	}

	/**
	 * Reached only when all three back-end steps finish without throwing.
	 */
	private void atualizacaoBackConcluida() {
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.setTitle("Atualiza\u00E7\u00E3o do back-end");
		alert.setHeaderText("Atualiza\u00E7\u00E3o concluida");
		alert.setContentText("Atualiza\u00E7\u00E3o do back-end foi concluida com sucesso.");
		alert.showAndWait();
	}
}
