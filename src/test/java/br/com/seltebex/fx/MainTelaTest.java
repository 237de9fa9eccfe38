/*
 * Starts the JavaFX platform and, on its application thread, opens the real window through
 * MainTela with the stubs directory on the context class loader. It then checks the controls, the
 * tabs and their initial states. The outcome reaches the test thread through a CompletableFuture,
 * because an assertion error thrown on the FX thread would not reach JUnit.
 */
package br.com.seltebex.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Abre a janela pela MainTela, com as wars de stubs/ no class loader de contexto; precisa de um
 * display (Xvfb no CI).
 */
class MainTelaTest {

	@Test
	void abreAJanelaComOControladorReal() throws Exception {
		CompletableFuture<Void> resultado = new CompletableFuture<>();
		// Runs the runnable on the FX thread. It throws IllegalStateException if the platform is
		// already running, so only one such call works per JVM.
		Platform.startup(() -> {
			Thread thread = Thread.currentThread();
			ClassLoader anterior = thread.getContextClassLoader();
			// Created before the try so the finally can always close it.
			Stage stage = new Stage();
			try (URLClassLoader stubs = new URLClassLoader(new URL[] { Paths.get("stubs").toUri().toURL() }, anterior)) {
				thread.setContextClassLoader(stubs);
				new MainTela().start(stage);
				verificar(stage);
				resultado.complete(null);
			} catch (Throwable e) {
				resultado.completeExceptionally(e);
			} finally {
				thread.setContextClassLoader(anterior);
				stage.close();
			}
		});
		// Waits at most 60 seconds. A failure on the FX thread is rethrown here inside an
		// ExecutionException, and a hang ends in TimeoutException.
		resultado.get(60, TimeUnit.SECONDS);
		// Reached only after a successful result; when get throws, the platform is left running.
		Platform.exit();
	}

	private void verificar(Stage stage) {
		assertTrue(stage.isShowing());
		Scene scene = stage.getScene();
		Map<Class<?>, List<String>> controles = Map.of(
				Label.class, List.of("labelFrontNovo", "labelBackNovo", "labelDestinoAtuazacao"),
				Button.class, List.of("buttonFrontNovo", "buttonBackNovo", "buttonDestinoAtualizacao",
						"buttonAtualizarFront", "buttonAtualizarBack"),
				TextField.class, List.of("textUrlESocial", "textUrlContaFrontend", "textBdUrl", "textBdUsuario",
						"textBdSenha", "textUrlBackendConta", "textUrlFrontendConta"),
				ProgressBar.class, List.of("progressBarFront", "progressBarBack"),
				ComboBox.class, List.of("cmbBdTipo"));
		// lookup returns null when no node has the id, and assertInstanceOf fails on null. So this
		// catches both a missing id and a wrong control type, with the id as the failure message.
		controles.forEach((tipo, ids) -> ids.forEach(id -> assertInstanceOf(tipo, scene.lookup("#" + id), id)));

		// The cast requires the FXML root to be the TabPane itself.
		List<Tab> tabs = ((TabPane) scene.getRoot()).getTabs();
		assertEquals(List.of("tabNovo", "tabConfFront", "tabConfBack"), tabs.stream().map(Tab::getId).toList());
		// The items are compared as a list, so order counts: POSTGRESQL must come first.
		assertEquals(List.of("POSTGRESQL", "ORACLE"), ((ComboBox<?>) scene.lookup("#cmbBdTipo")).getItems());

		// As wars empacotadas foram achadas; as abas de configuração esperam o destino.
		assertEquals("esocial.war", ((Label) scene.lookup("#labelFrontNovo")).getText());
		Node destino = scene.lookup("#buttonDestinoAtualizacao");
		assertFalse(destino.isDisabled());
		// Indexes follow the id order checked above: 0 is tabNovo, 1 and 2 are the front and back
		// configuration tabs.
		assertFalse(tabs.get(0).isDisabled());
		assertTrue(tabs.get(1).isDisabled());
		assertTrue(tabs.get(2).isDisabled());
	}
}
