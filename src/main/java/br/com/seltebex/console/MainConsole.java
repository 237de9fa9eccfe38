package br.com.seltebex.console;

/**
 * 
 * Responsável por chamar os métodos para iniciar a execução do console do updater.
 *
 */
public class MainConsole {
	public static void main(String[] args){
		// The console starts with an empty string; command-line arguments are not passed on.
		new ConsoleControlador().abaEscolhaArquivos("");
	}
}
