/*
 * Runs a text-mode menu on standard input and output that selects a new front-end war, a new
 * back-end war and a destination directory. It then rewrites the configuration of the deployed
 * wars and, for the back end, runs a database step first. Each screen is a method that prints a
 * boxed frame of 68-character lines, reads one token from the shared Scanner and passes control by
 * calling the next screen. Navigation is therefore a chain of nested calls that unwinds only when
 * the main menu receives 0. The chosen files live in the shared Atualizador, while on-screen paths
 * and the URL and database values are fields here, filled by lerConfig from the destination's wars
 * and passed on by the two update actions.
 */
package br.com.seltebex.console;

import br.com.seltebex.atualizador.Atualizador;
import br.com.seltebex.atualizador.DadosBack;
import br.com.seltebex.atualizador.DadosFront;
import br.com.seltebex.banco.ConexaoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * One instance holds the whole session state; abaEscolhaArquivos is the only public method and the
 * entry point.
 */
public class ConsoleControlador {

	/**
	 * Passed as erro when a screen redraws itself after a token it does not accept.
	 */
	private static final String MSG_OPCAO_INVALIDA = "Opção inválida";

	/**
	 * next() returns one whitespace-separated token, so a typed path or URL containing spaces
	 * arrives as several tokens, and the extra ones feed later prompts.
	 */
	private Scanner scanner = new Scanner(System.in);

	/**
	 * Holds the selected files as File objects; the selection screens set them, and lerConfig and
	 * the update actions read them.
	 */
	private Atualizador atualizador = new Atualizador();
	
	/**
	 * Display text for the three selections, set to "" when a selection is cleared; the main menu
	 * shows each one and decides on options 4 and 5 from them.
	 */
	private String caminhoFrontNovo;
	private String caminhoBackNovo;
	private String caminhoDestinoNovo;
	
	/**
	 * Set only by the automatic load in abaEscolhaArquivos and never set back to false, so a war
	 * found there stays locked for the rest of the session.
	 */
	private boolean bloquearFrontNovo = false;
	private boolean bloquearBackNovo = false;
	
	/**
	 * urlESocial is editable through urlESocialBack; urlContaFrontend is shown read-only.
	 * lerConfig overwrites both, including the default above.
	 */
	private String urlESocial;
	private String urlContaFrontend = "http://accounts.example:7474/conta";
	
	/**
	 * Filled by lerConfig and edited by the bd* screens. licenca is never shown; it is only
	 * carried from lerConfig into the back-end update.
	 */
	private String bdSenha;
	private String bdTipo;
	private String bdUrl;
	private String bdUsuario;
	private String licenca;
	
	/**
	 * Shown read-only on the back-end screen and sent with the back-end update; lerConfig replaces
	 * these defaults.
	 */
	private String urlBackendConta = "http://accounts.example:7474";
	private String urlFrontendConta = "http://accounts.example:7474/conta";
	
	// Destination and new wars with which lerConfig last read the fields.
	private String configLida;
	
	//Tela: Escolha dos arquivos
	public void abaEscolhaArquivos(String erro) {
		// The automatic load runs only while all three selections are empty, which holds on the
		// first call and again only after each of them has been cleared.
		if(atualizador.getFrontNovo() == null
		&& atualizador.getBackNovo() == null
		&& atualizador.getDestinoAtualizacao() == null) {
			atualizador.carregarArquivosAtualizacao();
			
			// A war found by the load is shown under its fixed name and its option is locked, so
			// this menu can no longer change or clear it.
			if(atualizador.getFrontNovo() != null) {
				caminhoFrontNovo = "esocial.war";
				bloquearFrontNovo = true;
			}
			
			if(atualizador.getBackNovo() != null) {
				caminhoBackNovo = "eSocialBackend.war";
				bloquearBackNovo = true;
			}
		}
		
		// Runs on every redraw, but reads only when the destination or a new war changed: the URL
		// and database fields are then replaced by what is read from the wars in that directory, and
		// values typed since the last read stay.
		lerConfig();
		
		String choice;
        
        //Menu
        clearConsole(erro);
        
        if(bloquearFrontNovo) {
        	montarOpcaoTela("1 - Caminho do novo front-end (bloqueado)");
        } else {
        	montarOpcaoTela("1 - Caminho do novo front-end");
        }
        // Null or blank paths print nothing, so a cleared selection hides its line.
        if(caminhoFrontNovo != null && !caminhoFrontNovo.trim().isEmpty()) {
			montarMensagemTela(caminhoFrontNovo);
		}
        
		if(bloquearBackNovo) {
			montarOpcaoTela("2 - Caminho do novo back-end (bloqueado)");
        } else {
        	montarOpcaoTela("2 - Caminho do novo back-end");
        }
		if(caminhoBackNovo != null && !caminhoBackNovo.trim().isEmpty()) {
			montarMensagemTela(caminhoBackNovo);
		}
		
		montarOpcaoTela("3 - Caminho onde será atualizado");
		if(caminhoDestinoNovo != null && !caminhoDestinoNovo.trim().isEmpty()) {
			montarMensagemTela(caminhoDestinoNovo);
		}
		
		// Options 4 and 5 are shown based on the path strings, but below they are accepted based
		// on atualizador's files. The automatic load fills no destination string, so if it sets a
		// destination these options are hidden until option 3 is used, yet still accepted when
		// typed.
		if(caminhoFrontNovo != null && !caminhoFrontNovo.trim().isEmpty() 
		&& caminhoDestinoNovo != null && !caminhoDestinoNovo.trim().isEmpty()) {
			montarOpcaoTela("4 - Configurar/Atualizar front-end");
		}
		
		if(caminhoBackNovo != null && !caminhoBackNovo.trim().isEmpty() 
		&& caminhoDestinoNovo != null && !caminhoDestinoNovo.trim().isEmpty()) {
			montarOpcaoTela("5 - Configurar/Atualizar back-end");
		}
		
		montarOpcaoTela("0 - Para sair");
        montarBaseTela();
        
        // Any token not matched below, including 1 or 2 while locked, redraws this menu with the
        // invalid-option message.
        choice = scanner.next();

        //Get input from the user
        if("1".equals(choice) && !bloquearFrontNovo) {
        	abaEscolhaArquivoFront("");
        } else if("2".equals(choice) && !bloquearBackNovo) {
        	abaEscolhaArquivoBack("");
        } else if("3".equals(choice)) {
        	abaEscolhaArquivoDestino("");
        } else if("4".equals(choice) && atualizador.getFrontNovo() != null && atualizador.getDestinoAtualizacao() != null) {
        	abaConfiguracaoFront("");
        } else if("5".equals(choice) && atualizador.getBackNovo() != null && atualizador.getDestinoAtualizacao() != null) {
        	abaConfiguracaoBack("");
        } else if("0".equals(choice)) {
        	// Clears the screen and returns. Every screen call is the last action of its caller,
        	// so this return unwinds the whole chain.
        	System.out.print("\033\143");
        } else {
            abaEscolhaArquivos(MSG_OPCAO_INVALIDA);
        }
	}
	
	/**
	 * Starts every frame: it prints the ESC c reset sequence to clear the terminal, then the
	 * title, then erro centered on the next row (a blank row when erro is empty).
	 */
	private void clearConsole(String erro) {
		try {
			System.out.print("\033\143");
			System.out.println("# # # # # # # # Atualizador eSocial # # # # # # # # # # # # # # # # ");
			System.out.println("#                                                                  #");
			montarMensagemTela(erro);
			System.out.println("#                                                                  #");
		} catch (Exception e) {}
	}
	
	/**
	 * Centers a message in the 66 characters between the borders. For "Aguarde" (7 characters),
	 * resto is 59: 29 spaces go on each side plus one for the odd remainder, giving 1+29+7+29+1+1
	 * = 68 characters.
	 */
	private void montarMensagemTela(String mensagem){
		if(mensagem != null && !mensagem.trim().isEmpty()) {
			// A message longer than 66 makes resto negative. Neither loop then runs, and the odd
			// check fails because Java's % keeps the sign, so the line runs past the right border.
			int resto = 66 - mensagem.length();
			
			String erroTela = "#";
			
			for(int index = 0; index < resto / 2; index++) {
				erroTela += " ";
			}
			
			erroTela += mensagem;
			
			for(int index = 0; index < resto / 2; index++) {
				erroTela += " ";
			}
			
			if(resto % 2 > 0) {
				erroTela += " ";
			}
			
			erroTela += "#";
			
			System.out.println(erroTela);
		} else {
			System.out.println("#                                                                  #");
		}
	}
	
	/**
	 * Left-aligns an option after "#   " and pads it to 67 characters before the closing "#",
	 * matching the 68-character width of montarMensagemTela. An option of 63 or more characters
	 * gets no padding.
	 */
	private void montarOpcaoTela(String opcao){
		String erroTela = "#   "+ opcao;
		
		for(int index = erroTela.length(); index < 67; index++) {
			erroTela += " ";
		}
		
		erroTela += "#";
		System.out.println(erroTela);
	}
	
	/**
	 * Two blank rows and the bottom border close a frame; each screen prints this right before it
	 * reads input.
	 */
	private void montarBaseTela(){
		System.out.println("#                                                                  #");
		System.out.println("#                                                                  #");
		System.out.println("# # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # ");
	}
	
	//******************************************************************************************
	//******************************************************************************************
	//*************************Inicio tela: Caminho do novo front-end **************************
	//******************************************************************************************
	//******************************************************************************************
	private void abaEscolhaArquivoFront(String erro) {
		// Front war sub-menu: 1 asks for a typed path, 2 searches the file system, and 0 clears
		// the front selection and returns to the main menu.
		String choice;
        
        //Menu
        clearConsole(erro);
		montarOpcaoTela("1 - Digitar caminho inteiro");
		montarOpcaoTela("2 - Escolher caminho (demorado)");
		montarOpcaoTela("0 - Voltar");
        montarBaseTela();
        choice = scanner.next();

        //Get input from the user
        switch (choice) {
        case "1":
        	//Digita o caminho do arquivo
        	caminhoFront("");
            break;
        case "2":
        	//Não digita o caminho do arquivo
        	buscarArquivoFrontPorNome("esocial.war", "");
            break;
        case "0":
        	caminhoFrontNovo = "";
        	atualizador.setFrontNovo(null);
            abaEscolhaArquivos("");
            break;
        default:
            abaEscolhaArquivoFront(MSG_OPCAO_INVALIDA);
        }
	}
	
	/**
	 * Numbers each find result from 1 and sets the front selection to the chosen path. Each call
	 * starts a new search, so every invalid entry repeats the whole slow search.
	 */
	private void buscarArquivoFrontPorNome(String palavra, String erro) {
		String choice;
        
		clearConsole(erro);
		montarMensagemTela("Aguarde");
		montarBaseTela();
		
		// Blocks until find ends, while the "Aguarde" frame stays on screen.
		List<String> lista = executeCommand(palavra);
		
		clearConsole(erro);
		
		int index = 1;
        for(String caminho : lista) {
        	montarMensagemTela(index +" - "+ caminho);
        	index++;
        }
        
        montarMensagemTela("0 - Voltar");
        montarBaseTela();
        choice = scanner.next();
        
        // Non-numeric input falls back to -1 and counts as out of range. With 3 results, "2"
        // selects lista.get(1), "4" or "x" is invalid, and "0" goes back.
        int opcao = -1;
        try {
        	opcao = Integer.parseInt(choice);	
		} catch (Exception e) {
			opcao = -1;
		}
        
        if(opcao < 0 || opcao > lista.size()) {
        	// An invalid choice also clears any earlier front selection before the search repeats.
        	caminhoFrontNovo = "";
			atualizador.setFrontNovo(null);
			buscarArquivoFrontPorNome(palavra, MSG_OPCAO_INVALIDA);
        } else if(opcao == 0) {
        	caminhoFrontNovo = "";
        	atualizador.setFrontNovo(null);
        	abaEscolhaArquivoFront("");
        } else {
        	caminhoFrontNovo = lista.get(opcao -1);
		    atualizador.setFrontNovo(new File(caminhoFrontNovo));
		    
		    if(atualizador.getFrontNovo() == null) {
		    	buscarArquivoFrontPorNome(palavra, "Arquivo não encontrado");
		    } else {
		    	abaEscolhaArquivos("");
		    }
        }
	}
	//******************************************************************************************
	//******************************************************************************************
	//************************End tela: Caminho do novo front-end ******************************
	//******************************************************************************************
	//******************************************************************************************
	
	
	
	//******************************************************************************************
	//******************************************************************************************
	//***********************Inicio tela: Caminho do novo back-end *****************************
	//******************************************************************************************
	//******************************************************************************************
	private void abaEscolhaArquivoBack(String erro) {
		// Same sub-menu as the front one, for the back war and its fixed file name.
		String choice;
        
        //Menu
        clearConsole(erro);
		montarOpcaoTela("1 - Digitar caminho inteiro");
		montarOpcaoTela("2 - Escolher caminho (demorado)");
		montarOpcaoTela("0 - Voltar");
        montarBaseTela();
        choice = scanner.next();

        //Get input from the user
        switch (choice) {
        case "1":
        	//Digita o caminho do arquivo
        	caminhoBack("");
            break;
        case "2":
        	//Não digita o caminho do arquivo
        	buscarArquivoBackPorNome("eSocialBackend.war", "");
            break;
        case "0":
        	caminhoBackNovo = "";
        	atualizador.setBackNovo(null);
            abaEscolhaArquivos("");
            break;
        default:
            abaEscolhaArquivoBack(MSG_OPCAO_INVALIDA);
        }
	}
	
	/**
	 * Same flow and clearing rules as buscarArquivoFrontPorNome, applied to the back war.
	 */
	private void buscarArquivoBackPorNome(String palavra, String erro) {
		String choice;
        
		clearConsole(erro);
		montarMensagemTela("Aguarde");
		montarBaseTela();
		
		List<String> lista = executeCommand(palavra);
		
		clearConsole(erro);
		
		int index = 1;
        for(String caminho : lista) {
        	montarMensagemTela(index +" - "+ caminho);
        	index++;
        }
        
        montarMensagemTela("0 - Voltar");
        montarBaseTela();
        choice = scanner.next();
        
        int opcao = -1;
        try {
        	opcao = Integer.parseInt(choice);	
		} catch (Exception e) {
			opcao = -1;
		}
        
        if(opcao < 0 || opcao > lista.size()) {
        	caminhoBackNovo = "";
			atualizador.setBackNovo(null);
			buscarArquivoBackPorNome(palavra, MSG_OPCAO_INVALIDA);
        } else if(opcao == 0) {
        	caminhoBackNovo = "";
        	atualizador.setBackNovo(null);
        	abaEscolhaArquivoBack("");
        } else {
        	caminhoBackNovo = lista.get(opcao -1);
        	atualizador.setBackNovo(new File(caminhoBackNovo));
		    
		    if(atualizador.getBackNovo() == null) {
		    	buscarArquivoBackPorNome(palavra, "Arquivo não encontrado");
		    } else {
		    	abaEscolhaArquivos("");
		    }
        }
	}
	//******************************************************************************************
	//******************************************************************************************
	//*********************End tela: Inicio tela: Caminho do novo back-end **********************
	//******************************************************************************************
	//******************************************************************************************
	
	
	
	//******************************************************************************************
	//******************************************************************************************
	//********************Inicio tela: Caminho onde será atualizado *****************************
	//******************************************************************************************
	//******************************************************************************************
	private void abaEscolhaArquivoDestino(String erro) {
		// Destination sub-menu; its search looks for entries named "webapps".
		String choice;
        
        //Menu
        clearConsole(erro);
		montarOpcaoTela("1 - Digitar caminho inteiro");
		montarOpcaoTela("2 - Escolher caminho (demorado)");
		montarOpcaoTela("0 - Voltar");
        montarBaseTela();
        choice = scanner.next();

        //Get input from the user
        switch (choice) {
        case "1":
        	//Digita o caminho do arquivo
        	caminhoDestino("");
            break;
        case "2":
        	//Não digita o caminho do arquivo
        	buscarArquivoDestinoPorNome("webapps", "");
            break;
        case "0":
        	caminhoDestinoNovo = "";
        	atualizador.setDestinoAtualizacao(null);
            abaEscolhaArquivos("");
            break;
        default:
            abaEscolhaArquivoDestino(MSG_OPCAO_INVALIDA);
        }
	}
	
	/**
	 * Same flow for the destination. Because palavra is "webapps", results inside webapps trees
	 * are kept, and find may list directories as well as files.
	 */
	private void buscarArquivoDestinoPorNome(String palavra, String erro) {
		String choice;
        
		clearConsole(erro);
		montarMensagemTela("Aguarde");
		montarBaseTela();
		
		List<String> lista = executeCommand(palavra);
		
		clearConsole(erro);
		
		int index = 1;
        for(String caminho : lista) {
        	montarMensagemTela(index +" - "+ caminho);
        	index++;
        }
        
        montarMensagemTela("0 - Voltar");
        montarBaseTela();
        choice = scanner.next();
        
        int opcao = -1;
        try {
        	opcao = Integer.parseInt(choice);	
		} catch (Exception e) {
			opcao = -1;
		}
        
        // Clearing the destination here also stops lerConfig from reading until a new destination
        // is chosen.
        if(opcao < 0 || opcao > lista.size()) {
        	caminhoDestinoNovo = "";
			atualizador.setDestinoAtualizacao(null);
			buscarArquivoDestinoPorNome(palavra, MSG_OPCAO_INVALIDA);
        } else if(opcao == 0) {
        	caminhoDestinoNovo = "";
        	atualizador.setDestinoAtualizacao(null);
        	abaEscolhaArquivoDestino("");
        } else {
        	caminhoDestinoNovo = lista.get(opcao -1);
		    atualizador.setDestinoAtualizacao(new File(caminhoDestinoNovo));
		    
		    if(atualizador.getDestinoAtualizacao() == null) {
		    	buscarArquivoDestinoPorNome(palavra, "Arquivo não encontrado");
		    } else {
		    	abaEscolhaArquivos("");
		    }
        }
	}
	
	//******************************************************************************************
	//******************************************************************************************
	//*****************End tela: Inicio tela: Caminho onde será atualizada **********************
	//******************************************************************************************
	//******************************************************************************************
	
	
	
	//******************************************************************************************
	//******************************************************************************************
	//******************************Inicio configurar front-end *******************************
	//******************************************************************************************
	//******************************************************************************************
	private void abaConfiguracaoFront(String erro) {
		// Option 2 is listed but has no branch, so typing it counts as invalid. Option 3 is both
		// shown and dispatched only when both URLs are non-blank, so typing "3" while it is hidden
		// is also invalid.
		String choice;
        
        //Menu
        clearConsole(erro);
		montarOpcaoTela("1 - Alterar URL eSocial Back-end");
		if(urlESocial != null && !urlESocial.trim().isEmpty()) {
			montarMensagemTela(urlESocial);
		}
		
		montarOpcaoTela("2 - URL Conta Front-end (não é possível alterar)");
		montarMensagemTela(urlContaFrontend);
		
		if(urlESocial != null && !urlESocial.trim().isEmpty() 
		&& urlContaFrontend != null && !urlContaFrontend.trim().isEmpty()) {
			montarOpcaoTela("3 - Atualizar");
		}
		
		montarOpcaoTela("0 - Voltar");
        montarBaseTela();
        choice = scanner.next();

        //Get input from the user
        if(urlESocial != null && !urlESocial.trim().isEmpty() 
		&& urlContaFrontend != null && !urlContaFrontend.trim().isEmpty()) {
        	
    		switch (choice) {
            case "1":
            	urlESocialBack("");
                break;
            case "3":
            	acaoBotaoAtualizarFront();
                break;
            case "0":
                abaEscolhaArquivos("");
                break;
            default:
                abaConfiguracaoFront(MSG_OPCAO_INVALIDA);
    		}
        } else {
        	switch (choice) {
            case "1":
            	urlESocialBack("");
                break;
            case "0":
                abaEscolhaArquivos("");
                break;
            default:
                abaConfiguracaoFront(MSG_OPCAO_INVALIDA);
        	}
        }
	}
	//******************************************************************************************
	//******************************************************************************************
	//*********************************End configurar front-end *********************************
	//******************************************************************************************
	//******************************************************************************************
	
	
	
	//******************************************************************************************
	//******************************************************************************************
	//******************************Inicio configurar back-end *******************************
	//******************************************************************************************
	//******************************************************************************************
	private void abaConfiguracaoBack(String erro) {
		// The four database values are editable and the two account URLs are only shown. "5" and
		// "6" have no branch and count as invalid.
		String choice;
        
        //Menu
        clearConsole(erro);
		montarOpcaoTela("1 - Url de conexão ao banco de dados");
		if(bdUrl != null && !bdUrl.trim().isEmpty()) {
			montarMensagemTela(bdUrl);
		}
		
		montarOpcaoTela("2 - Senha do banco de dados");
		if(bdSenha != null && !bdSenha.trim().isEmpty()) {
			montarMensagemTela(bdSenha);
		}
		
		montarOpcaoTela("3 - Usuário do banco de dados");
		if(bdUsuario != null && !bdUsuario.trim().isEmpty()) {
			montarMensagemTela(bdUsuario);
		}
		
		montarOpcaoTela("4 - Tipo do banco de dados");
		// No blank check is needed here, since montarMensagemTela already prints an empty row for
		// null or blank text.
		montarMensagemTela(bdTipo);
		
		montarOpcaoTela("5 - Url do back-end do conta (não é possível alterar)");
		montarMensagemTela(urlBackendConta);
		
		montarOpcaoTela("6 - Url do front-end do conta (não é possível alterar)");
		montarMensagemTela(urlFrontendConta);
		
		// Option 7 is shown, and accepted below, only when all six values are non-blank; the
		// dispatch repeats this test so that what is shown and what is accepted agree.
		if(bdUrl != null && !bdUrl.trim().isEmpty() 
		&& bdSenha != null && !bdSenha.trim().isEmpty()
		&& bdUsuario != null && !bdUsuario.trim().isEmpty()
		&& bdTipo != null && !bdTipo.trim().isEmpty()
		&& urlBackendConta != null && !urlBackendConta.trim().isEmpty()
		&& urlFrontendConta != null && !urlFrontendConta.trim().isEmpty()) {
			montarOpcaoTela("7 - Atualizar");
		}
		
		montarOpcaoTela("0 - Voltar");
        montarBaseTela();
        choice = scanner.next();

        //Get input from the user
        if(bdUrl != null && !bdUrl.trim().isEmpty() 
    	&& bdSenha != null && !bdSenha.trim().isEmpty()
    	&& bdUsuario != null && !bdUsuario.trim().isEmpty()
    	&& bdTipo != null && !bdTipo.trim().isEmpty()
    	&& urlBackendConta != null && !urlBackendConta.trim().isEmpty()
    	&& urlFrontendConta != null && !urlFrontendConta.trim().isEmpty()) {
    		
    		switch (choice) {
	        case "1":
	        	bdUrlBanco("");
	            break;
	        case "2":
	        	bdSenhaBanco("");
	            break;
	        case "3":
	        	bdUsuarioBanco("");
	            break;
	        case "4":
	        	bdTipoBanco("");
	            break;
	        case "7":
	        	acaoBotaoAtualizarBack();
	            break;
	        case "0":
	            abaEscolhaArquivos("");
	            break;
	        default:
	            abaConfiguracaoBack(MSG_OPCAO_INVALIDA);
    		}
        } else {
        	switch (choice) {
	        case "1":
	        	bdUrlBanco("");
	            break;
	        case "2":
	        	bdSenhaBanco("");
	            break;
	        case "3":
	        	bdUsuarioBanco("");
	            break;
	        case "4":
	        	bdTipoBanco("");
	            break;
	        case "0":
	            abaEscolhaArquivos("");
	            break;
	        default:
	            abaConfiguracaoBack(MSG_OPCAO_INVALIDA);
    		}
        }
	}
	
	/**
	 * There is no back option, so only 1 or 2 leave this screen. Each sets bdTipo to one of the
	 * two fixed names and returns to the back configuration; any other token redraws this screen.
	 */
	private void bdTipoBanco(String erro) {
		String choice;
        
        //Menu
        clearConsole(erro);
		montarOpcaoTela("1 - POSTGRESQL");
		montarOpcaoTela("2 - ORACLE");
        montarBaseTela();
        choice = scanner.next();

        //Get input from the user
        switch (choice) {
        case "1":
        	bdTipo = "POSTGRESQL";
        	abaConfiguracaoBack("");
            break;
        case "2":
        	bdTipo = "ORACLE";
        	abaConfiguracaoBack("");
            break;
        default:
            bdTipoBanco(MSG_OPCAO_INVALIDA);
        }
	}
	
	//******************************************************************************************
	//******************************************************************************************
	//*********************************End configurar back-end *********************************
	//******************************************************************************************
	//******************************************************************************************
	
	
	
	
	
	//******************************************************************************************
	//******************************************************************************************
	//******************************Inicio auxiliares/gerais************************************
	//******************************************************************************************
	//******************************************************************************************
	private void caminhoFront(String erro) {
		// Input that ends in esocial.war is used as the file path. Anything else is treated as a
		// directory, so "/opt/novos" becomes "/opt/novos/esocial.war".
		String choice;
        
        //Menu
        clearConsole(erro);
        montarMensagemTela("Digite o caminho do arquivo esocial.war");
        montarBaseTela();
        choice = scanner.next();
        
        if(choice != null) {
        	if(choice.endsWith("esocial.war")) {
            	caminhoFrontNovo = choice;
            	atualizador.setFrontNovo(new File(choice));
            } else {
            	caminhoFrontNovo = choice + "/esocial.war";
            	atualizador.setFrontNovo(new File(choice, "esocial.war"));
            }
            
        	// The prompt repeats until the resulting path is an existing regular file; a directory
        	// with the war's name does not pass.
        	if(!atualizador.getFrontNovo().isFile()) {
        		caminhoFront("Arquivo não encontrado");
        	} else {
        		abaEscolhaArquivos("");
        	}
        } else {
        	caminhoFrontNovo = "";
        	atualizador.setFrontNovo(null);
        	abaEscolhaArquivoFront("");
        }
	}
	
	/**
	 * Same rules as caminhoFront, using the suffix and file name eSocialBackend.war.
	 */
	private void caminhoBack(String erro) {
		String choice;
        
        //Menu
        clearConsole(erro);
        montarMensagemTela("Digite o caminho do arquivo esocialBackend.war");
        montarBaseTela();
        choice = scanner.next();
        
        if(choice != null) {
        	if(choice.endsWith("eSocialBackend.war")) {
            	caminhoBackNovo = choice;
            	atualizador.setBackNovo(new File(choice));
            } else {
            	caminhoBackNovo = choice + "/eSocialBackend.war";
            	atualizador.setBackNovo(new File(choice, "eSocialBackend.war"));
            }
        	
        	if(!atualizador.getBackNovo().isFile()) {
        		caminhoBack("Arquivo não encontrado");
        	} else {
        		abaEscolhaArquivos("");
        	}
        } else {
        	caminhoBackNovo = "";
        	atualizador.setBackNovo(null);
        	abaEscolhaArquivoBack("");
        }
	}
	
	/**
	 * Input is accepted only if it ends in "webapps", and the directory's existence is not
	 * checked. Other input keeps the previous destination and returns to the main menu; the prompt
	 * repeats only if no destination was set. For example, "/srv/app" with no earlier destination
	 * shows "Arquivo não encontrado" again.
	 */
	private void caminhoDestino(String erro) {
		String choice;
        
        //Menu
        clearConsole(erro);
        montarMensagemTela("Digite o caminho do diretório de destino");
        montarBaseTela();
        choice = scanner.next();
        
        if(choice != null) {
        	if(choice.endsWith("webapps")) {
            	caminhoDestinoNovo = choice;
            	atualizador.setDestinoAtualizacao(new File(choice));
            }
        	
        	if(atualizador.getDestinoAtualizacao() == null) {
        		caminhoDestino("Arquivo não encontrado");
        	} else {
        		abaEscolhaArquivos("");
        	}
        } else {
        	caminhoDestinoNovo = "";
        	atualizador.setDestinoAtualizacao(null);
        	abaEscolhaArquivoDestino("");
        }
	}
	
	/**
	 * Runs "find / -name <palavra>" through bash and returns one path per output line. The word is
	 * parsed by the shell, so callers pass only the fixed names "esocial.war",
	 * "eSocialBackend.war" and "webapps". Only standard output is read; standard error is
	 * discarded, so find's error lines cannot fill a pipe and block it.
	 */
	private List<String> executeCommand(String palavra){
		List<String> lista = new ArrayList<>();
		List<String> commands = new ArrayList<String>();
		commands.add("/bin/bash");
		commands.add("-c");
		// find starts at the file-system root, which is why the menus label this search as slow.
		commands.add("find / -name "+ palavra);
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(commands);
			processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
			
			Process process = processBuilder.start();
			
			try (InputStream is = process.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader reader = new BufferedReader(isr);) {
				String line;
				
				// readLine returns null once find exits and closes its output. For palavra
				// "esocial.war", "/srv/tomcat/webapps/esocial.war" is dropped and
				// "/opt/novos/esocial.war" is kept.
				while((line = reader.readLine()) != null) {
					// Ignora arquivos dentro de webapps, exceto quando se busca o próprio webapps
					if(!palavra.equals("webapps") && line.contains("webapps")) {
					} else {
						lista.add(line);
					}
				}
			}
		} catch (IOException ioe) {
			// On a start or read failure, the message is printed and the lines collected so far
			// are returned; the list may be empty, leaving only "0 - Voltar" on screen.
			System.out.println(ioe.getMessage());
		}
		return lista;
	}
	
	/**
	 * Expects the currently deployed wars under the fixed names "conta.war" and
	 * "contaBackend.war" inside the destination directory. This replaces the default account
	 * URLs set on the fields.
	 */
	private void lerConfig() {
		// Concatenation writes a missing file as "null", so the key is
		// "/srv/tomcat/webapps|null|null" when only a destination is set. Choosing a new war
		// changes the key and triggers a fresh read.
		String config = atualizador.getDestinoAtualizacao() + "|" + atualizador.getFrontNovo() + "|" + atualizador.getBackNovo();
		// Without a destination nothing is read and the current values stay.
		if(atualizador.getDestinoAtualizacao() != null && !config.equals(configLida)) {
			configLida = config;
			File frontAtual = new File(atualizador.getDestinoAtualizacao(), "conta.war");
			DadosFront dadosFront = atualizador.lerConfigFront(frontAtual);
			
			// The front screen's urlESocial is taken from the account back-end URL in the data
			// read from conta.war.
			urlESocial = dadosFront.getUrlContaBackend();
			urlContaFrontend = dadosFront.getUrlContaFrontend();
			
			File backAtual = new File(atualizador.getDestinoAtualizacao(), "contaBackend.war");
			DadosBack dadosBack = atualizador.lerConfigBack(backAtual);

			bdSenha = dadosBack.getBdSenha();
			bdTipo = dadosBack.getBdTipo();
			bdUrl = dadosBack.getBdUrl();
			bdUsuario = dadosBack.getBdUsuario();
			// licenca is stored only so that acaoBotaoAtualizarBack can pass it back unchanged.
			licenca = dadosBack.getLicencaSemRegra();
			
			urlBackendConta = dadosBack.getUrlBackendConta();
			urlFrontendConta = dadosBack.getUrlFrontendConta();
		}
	}
	
	/**
	 * Stores the next token as urlESocial without validation, then returns to the front
	 * configuration; a later change of destination or new war lets lerConfig overwrite it.
	 */
	private void urlESocialBack(String erro) {
        //Menu
        clearConsole(erro);
        montarMensagemTela("Digite a url do eSocial back-end");
        montarBaseTela();
        urlESocial = scanner.next();
        
        abaConfiguracaoFront("");
	}
	
	/**
	 * Applies the same non-blank rule as the menu. It runs the war step, then the config step with
	 * the two URLs on screen, and on success shows the completion message in the main menu's
	 * frame.
	 */
	private void acaoBotaoAtualizarFront() {
		if(urlESocial != null && !urlESocial.trim().isEmpty() 
		&& urlContaFrontend != null && !urlContaFrontend.trim().isEmpty()) {
			atualizador.atualizarWarFrontDestino();
			DadosFront dadosFront = new DadosFront(urlESocial, urlContaFrontend);
			atualizador.atualizarConfigWarFront(dadosFront);
			abaEscolhaArquivos("Atualização do front-end foi concluída.");
		} else {
			abaConfiguracaoFront("Todos os campos são obrigatórios.");
		}
	}
	
	/**
	 * Shows sample JDBC URLs for both types, then stores the next token as bdUrl. The type is
	 * chosen separately through option 4, and the two are not checked against each other.
	 */
	private void bdUrlBanco(String erro) {
        //Menu
        clearConsole(erro);
        montarMensagemTela("Digite a url de conexão ao banco de dados");
        montarMensagemTela("");
        montarMensagemTela("POSTGRESQL");
        montarMensagemTela("jdbc:postgresql://localhost:5432/esocial");
        montarMensagemTela("");
        montarMensagemTela("ORACLE");
        montarMensagemTela("jdbc:oracle:thin:@localhost:1521:esocial");
        montarBaseTela();
        bdUrl = scanner.next();
        
        abaConfiguracaoBack("");
	}
	
	/**
	 * Stores the next token as the password and returns to the back configuration.
	 */
	private void bdSenhaBanco(String erro) {
        //Menu
        clearConsole(erro);
        montarMensagemTela("Digite a senha do banco de dados");
        montarBaseTela();
        bdSenha = scanner.next();
        
        abaConfiguracaoBack("");
	}
	
	/**
	 * Stores the next token as the user and returns to the back configuration.
	 */
	private void bdUsuarioBanco(String erro) {
        //Menu
        clearConsole(erro);
        montarMensagemTela("Digite o usuário do banco de dados");
        montarBaseTela();
        bdUsuario = scanner.next();
        
        abaConfiguracaoBack("");
	}
	
	/**
	 * The database step runs first. If it or any later step throws, the remaining steps are
	 * skipped and the exception message appears on the back configuration screen; a null message
	 * shows as a blank row.
	 */
	private void acaoBotaoAtualizarBack() {
		if(bdUrl != null && !bdUrl.trim().isEmpty() 
		&& bdSenha != null && !bdSenha.trim().isEmpty()
		&& bdUsuario != null && !bdUsuario.trim().isEmpty()
		&& bdTipo != null && !bdTipo.trim().isEmpty()
		&& urlBackendConta != null && !urlBackendConta.trim().isEmpty()
		&& urlFrontendConta != null && !urlFrontendConta.trim().isEmpty()) {
			try {
				new ConexaoUtil().processarAtualizacaoBanco(bdUsuario, bdSenha, bdUrl, bdTipo);
				
				atualizador.atualizarWarBackDestino();
				DadosBack dadosBack = new DadosBack(bdUrl, bdUsuario, bdSenha, bdTipo, urlBackendConta, urlFrontendConta);
				// licenca is not a constructor argument, so it is set separately, using the value
				// lerConfig last read.
				dadosBack.setLicencaSemRegra(licenca);
				atualizador.atualizarConfigWarBack(dadosBack);
				
				abaEscolhaArquivos("Atualizaçãoo do back-end foi concluída.");
			} catch (Exception e) {
				abaConfiguracaoBack(e.getMessage());
			}
		} else {
			abaConfiguracaoBack("Todos os campos são obrigatórios.");
		}
	}
	//******************************************************************************************
	//******************************************************************************************
	//****************************************Fim auxiliares/gerais*****************************
	//******************************************************************************************
	//******************************************************************************************
}
