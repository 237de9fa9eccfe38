/*
 * Builds the updater window from Tela.fxml, which is loaded relative to this class, and hands the
 * stage to the controller the loader created. It then lets the controller decide which tabs start
 * enabled, and titles and shows the window. main only launches the JavaFX application.
 */
package br.com.seltebex.fx;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * 
 * Responsável por abrir a janela JavaFX do updater.
 *
 */
public class MainTela extends Application {

	@Override
	public void start(Stage primaryStage) throws Exception {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("Tela.fxml"));
		primaryStage.setScene(new Scene(loader.load()));
		// getController returns the controller that load() created, so this call must come after
		// the load on the line above.
		TelaControlador controlador = loader.getController();
		// Os diálogos usam a janela como dona; as abas seguem a regra do controlador desde o início.
		controlador.setPrimaryStage(primaryStage);
		controlador.liberarTab();
		primaryStage.setTitle("Atualizador eSocial");
		primaryStage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
