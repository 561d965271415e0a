/*
 * Holds the launcher's user-facing texts in Spanish and English and picks between them from one
 * shared language flag: 0 for English, 1 for Spanish. The flag is set through setLanguage or
 * loadLanguage. Texts known in advance live in the Message enum and the two tutorial tables and
 * are read directly in the chosen language. Texts that arrive already written in Spanish, such as
 * download status messages, go through translate when English is chosen. translate tries an exact
 * lookup table, then patterns built at class load from the Drive messages with placeholders, then
 * hand-written patterns, and returns the input when nothing matches.
 */
package com.raltetia.shield.lanzador;

import app.language.LanguageSettings;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Textos de cara al usuario, en español y en inglés.
 *
 * Cada cadena se escribe en español. El inglés sale de {@link #translate} usando la tabla de
 * traducciones y las reglas con argumentos; si falta un texto, sale tal cual.
 */
public abstract class Strings {

    /** Textos con su versión en español y en inglés. */
    public enum Message {
        /**
         * Each constant passes the Spanish text first and the English one second. textOf and
         * format choose one by languageMode, and format applies the same arguments to either, so
         * both texts need the same markers in the same order. A %d given a non-integer argument
         * makes String.format throw IllegalFormatConversionException, and a missing argument
         * throws MissingFormatArgumentException.
         */
        AVISO_SEGUNDO_PLANO("Podés bloquear el teléfono o usar otra app: la descarga sigue y te"
                + " avisamos cuando termine.",
                "You can lock your phone or use another app: the download keeps going and we'll"
                        + " let you know when it's done."),

        SEGUIR_SEGUNDO_PLANO("Seguir en segundo plano",
                "Keep going in the background"),
        /**
         * Both markers are %s, so format inserts each argument's text as given; the decimal
         * separator in the numbers comes from whoever formatted them, for example formatGigabytes.
         */
        NOTIF_BAJANDO("Bajando: %s de %s GB",
                "Downloading: %s of %s GB"),
        PAUSAR("Pausar", "Pause"),
        REANUDAR("Reanudar", "Resume"),
        AVISO_LISTO("El juego está listo. Tocá para jugar.",
                "The game is ready. Tap to play."),
        AVISO_PAUSADO("La descarga se pausó. Tocá para seguir.",
                "The download was paused. Tap to continue."),
        AVISO_SIN_LUGAR("Se llenó el almacenamiento. Liberá espacio y tocá para seguir.",
                "Storage is full. Free up some space and tap to continue."),

        PEDIR_NOTIFICACIONES("Permití las notificaciones para ver el avance con la pantalla"
                + " apagada.",
                "Allow notifications to see the progress while the screen is off."),
        BOTON_AJUSTES("Ajustes", "Settings"),
        CONSEJO_XIAOMI("Para que la descarga no se corte: Ajustes › Apps › L2Android › Ahorro de"
                + " batería › Sin restricciones.",
                "To keep the download from being cut off: Settings › Apps › L2Android › Battery"
                        + " saver › No restrictions."),

        SEC_CUENTA("Cuenta", "Account"),
        SEC_IDIOMA("Idioma", "Language"),
        SEC_COMO_SE_JUEGA("Cómo se juega", "How to play"),
        SEC_NOVEDADES("Novedades", "What's new"),
        CUENTA_TEXTO("¿Todavía no tenés cuenta? Creala en la web mientras se baja el juego.",
                "Don't have an account yet? Create it on the website while the game downloads."),
        CUENTA_CREAR("Crear cuenta", "Create account"),
        CUENTA_RECUPERAR("Recuperar clave", "Recover password"),
        IDIOMA_TITULO("Idioma del juego", "Game language"),
        /**
         * The two texts are the same, so each language's name is shown in that language whichever
         * language is chosen.
         */
        IDIOMA_ES("Español", "Español"),
        IDIOMA_EN("English", "English"),
        NO_HAY_NAVEGADOR("No se pudo abrir el navegador.", "Couldn't open the browser."),
        AJUSTES_ABRIR("Abrir ajustes", "Open settings"),
        ENTENDIDO("Entendido", "Got it"),

        CANAL_AVISOS("Avisos", "Alerts"),
        /**
         * The same pattern serves both languages: with Locale.ROOT, format(PASO_N_DE, 3, 10) gives
         * 3 / 10 whichever language is chosen.
         */
        PASO_N_DE("%d / %d", "%d / %d"),
        FALTAN("faltan %s", "%s left"),
        AVANCE("%s de %s GB", "%s of %s GB"),
        CANAL_DESCARGA("Descarga del juego", "Game download"),
        NOTIF_PREPARANDO("Preparando la descarga…", "Getting the download ready…"),

        REINTENTAR("Reintentar", "Retry"),
        BAJAR_DATOS("Bajar con datos móviles", "Download with mobile data"),
        ESPERAR_WIFI("Esperar WiFi", "Wait for WiFi"),
        CONECTAR_WIFI("Conectate a una red WiFi y volvé a abrir la app.",
                "Connect to a WiFi network and open the app again."),
        JUGAR("Jugar", "Play"),
        JUGAR_IGUAL("Jugar igual", "Play anyway"),
        INSTALAR("Instalar", "Install"),
        VERIFICAR("Verificar archivos", "Verify files"),
        LIBERAR_ESPACIO("Liberar espacio", "Free up space"),
        BORRAR_VERSION("Borrar la versión anterior (%s GB) y seguir",
                "Delete the previous version (%s GB) and continue"),
        DLG_BORRAR_TITULO("Borrar la versión anterior", "Delete the previous version"),
        DLG_BORRAR_TEXTO("La versión anterior del juego (%s GB) ya no sirve para esta app. Se borra"
                + " y se baja la nueva. ¿Seguir?",
                "The previous version of the game (%s GB) no longer works with this app. It will be"
                        + " deleted and the new one downloaded. Continue?"),
        DLG_BORRAR_SI("Borrar y seguir", "Delete and continue"),
        DLG_CANCELAR("Cancelar", "Cancel"),
        PERMITIR_INSTALAR("Para actualizar, permití «Instalar apps desconocidas» para esta app y"
                + " volvé.",
                "To update, allow «Install unknown apps» for this app and come back."),
        CONFIRMAR_INSTALACION("Confirmá la instalación en el diálogo del sistema.",
                "Confirm the installation in the system dialog."),
        NO_SE_PUDO_INSTALAR("No se pudo abrir la instalación: %s",
                "Couldn't open the installation: %s"),
        ENTRAR_BASE_CON_TIEMPO("Ya podés entrar a crear tu personaje mientras se baja el mundo (%s"
                + " GB, faltan ~%s).",
                "You can already enter to create your character while the world downloads (%s GB,"
                        + " ~%s left)."),
        ENTRAR_BASE("Ya podés entrar a crear tu personaje mientras se baja el mundo (%s GB).",
                "You can already enter to create your character while the world downloads (%s GB)."),
        BOTON_ENTRAR("Entrar", "Enter"),
        UN_MINUTO("1 min", "1 min"),
        AVISO_MUNDO_LISTO("El mundo está listo. Tocá para entrar.",
                "The world is ready. Tap to enter."),

        /**
         * MODO_TITULO and the other constants listed in DRIVE_MESSAGES also feed translate. Those
         * without a marker become exact entries of the translation table, and the rest become
         * patterns in formatRules, so editing their Spanish text updates the translation with no
         * other change.
         */
        MODO_TITULO("¿Cómo querés bajar el juego?", "How do you want to download the game?"),
        MODO_SERVIDORES("Desde nuestros servidores (recomendado)",
                "From our servers (recommended)"),
        MODO_DRIVE("Tengo el mundo de Google Drive (opcional)",
                "I have the world from Google Drive (optional)"),
        /**
         * The parentheses around the marker are literal here; when this text becomes a pattern
         * they are quoted, and only %s turns into the group (.+?).
         */
        DRIVE_ESPERA("La parte de entrada (%s GB) se baja de nuestros servidores. El mundo lo elegís"
                + " cuando termine de bajar de Drive.",
                "The entry part (%s GB) downloads from our servers. You pick the world file once it"
                        + " has finished downloading from Drive."),
        BOTON_ELEGIR_ARCHIVO("Elegir el archivo del mundo", "Choose the world file"),
        BOTON_MUNDO_SERVIDORES("Bajar el mundo desde nuestros servidores",
                "Download the world from our servers"),
        /**
         * Not listed in DRIVE_MESSAGES, so translate has no rule for this text; its English
         * version is reached only through textOf or format with English chosen.
         */
        DRIVE_ELEGI("Elegí el archivo L2Android-Mundo-0.%d.tar que bajaste de Google Drive"
                + " (suele estar en Descargas).",
                "Choose the file L2Android-Mundo-0.%d.tar that you downloaded from Google Drive"
                        + " (it is usually in Downloads)."),
        DRIVE_CONSUMIENDO("Para ahorrar lugar, el archivo se va borrando a medida que se instala."
                + " Al terminar ya no va a estar en Descargas.",
                "To save space, the file is deleted as it is installed. When it finishes it will no"
                        + " longer be in Downloads."),
        BOTON_SEGUIR("Seguir", "Continue"),
        DRIVE_COPIANDO("Este teléfono no deja borrar el archivo de a partes: hacen falta %s GB"
                + " libres mientras se instala.",
                "This phone doesn't let us delete the file piece by piece: you need %s GB of free"
                        + " space while it installs."),
        DRIVE_FALTA_LUGAR("Te faltan %s GB libres para instalar el mundo desde el archivo."
                + " Liberá espacio o bajalo desde nuestros servidores.",
                "You are missing %s GB of free space to install the world from the file. Free up"
                        + " some space or download it from our servers."),
        DRIVE_NO_ES_MUNDO("Ese archivo no es el mundo de L2Android. Elegí el archivo .tar que"
                + " bajaste de Drive.",
                "That file is not the L2Android world. Choose the .tar file you downloaded from"
                        + " Drive."),
        DRIVE_EN_LA_NUBE("Ese archivo todavía está en Google Drive. Bajalo primero al teléfono y"
                + " elegilo desde Descargas.",
                "That file is still on Google Drive. Download it to the phone first and choose it"
                        + " from Downloads."),
        DRIVE_INCOMPLETO("Ese archivo está incompleto o todavía se está bajando. Esperá a que"
                + " termine de bajar y elegilo de nuevo.",
                "That file is incomplete or is still downloading. Wait for it to finish and choose"
                        + " it again."),
        /**
         * Becomes a two-group rule: the Spanish text Instalando el mundo desde el archivo: 3,1 de
         * 7,5 GB. matches with groups 3,1 and 7,5, and translate returns Installing the world from
         * the file: 3.1 of 7.5 GB.
         */
        DRIVE_INSTALANDO("Instalando el mundo desde el archivo: %s de %s GB.",
                "Installing the world from the file: %s of %s GB."),
        DRIVE_VERSION_VIEJA("El archivo es de una versión anterior: se instala y después se bajan"
                + " de nuestros servidores solo los cambios (%s MB).",
                "The file is from an older version: it is installed and then only the changes (%s MB)"
                        + " are downloaded from our servers."),
        DRIVE_PARTE_DANADA("Una parte del archivo está dañada: esa parte se baja de nuestros"
                + " servidores (%s MB).",
                "A part of the file is damaged: that part is downloaded from our servers (%s MB)."),
        DRIVE_A_MEDIAS("La instalación desde el archivo quedó a medias. Tocá Seguir para continuar"
                + " donde quedó.",
                "The installation from the file was left half done. Tap Continue to pick up where"
                        + " it stopped."),
        DRIVE_NO_ESTA("No se encuentra el archivo. Elegilo de nuevo o bajá el mundo desde nuestros"
                + " servidores.",
                "The file can't be found. Choose it again or download the world from our servers."),
        DRIVE_HACE_FALTA_INTERNET("Para instalar desde el archivo hace falta internet un momento,"
                + " para comprobar la versión.",
                "To install from the file you need internet for a moment, to check the version."),
        /**
         * Two %s markers, the file name first and the size second, in the same order in both
         * languages.
         */
        DRIVE_BORRAR("Listo. ¿Borrar el archivo %s (%s GB) de Descargas? El juego ya no lo"
                + " necesita.",
                "Done. Delete the file %s (%s GB) from Downloads? The game no longer needs it."),
        BOTON_BORRAR("Borrar", "Delete"),
        BOTON_DEJARLO("Dejarlo", "Keep it"),
        DRIVE_NO_PUDE_BORRAR("No pude borrar el archivo: borralo desde la app Archivos, en Descargas.",
                "I couldn't delete the file: delete it from the Files app, in Downloads."),
        DRIVE_REVISANDO("Revisando el archivo…", "Checking the file…");

        /**
         * Read directly by textOf, formatSpanish and the static block that builds formatRules; the
         * Spanish text is also the key that translate looks up.
         */
        final String spanish;
        final String english;

        Message(String spanish, String english) {
            this.spanish = spanish;
            this.english = english;
        }
    }

    // --- idioma ----------------------------------------------------------------------------

    /** Idioma que se está mostrando: 0 = inglés, 1 = español. */
    private static volatile int languageMode = 1; // 1 = español por defecto

    /** Pasos del tutorial en español: título, texto y nota de cada paso. */
    private static final String[][] TUTORIAL_SPANISH = {
            {"Moverte",
                    "Poné el pulgar en el círculo de abajo a la izquierda y deslizalo hacia donde"
                            + " querés ir. O tocá el suelo, a unos pasos: tu personaje camina hasta ahí.",
                    "Las dos formas sirven siempre; usá la que te guste."},
            {"Cámara",
                    "Girá la cámara arrastrando el dedo sobre el botón grande de abajo a la derecha o"
                            + " sobre el paisaje. Pellizcá con dos dedos para acercar o alejar.",
                    "Elegí cómo girarla en ≡ › Options › Mobil › Giro de cámara: Joystick (el botón"
                            + " grande), Pantalla (el dedo sobre el paisaje) o las dos."},
            {"Objetivo y ataque",
                    "Elegí un objetivo: tocá tu cuadro de estado, arriba a la izquierda, o tocá a otro"
                            + " personaje o a un monstruo. Con un monstruo elegido, tocá ATACAR para pelear.",
                    "También podés poner algo en la mira y tocar OBJETIVO."},
            {"Habilidades y atajos",
                    "Los botones redondos alrededor del botón grande son tus atajos: tocá uno para usar"
                            + " lo que tiene. Para llenarlos abrí ≡ › Skills y arrastrá una habilidad hasta"
                            + " un botón.",
                    "En ≡ › Options › Mobil › Estilo elegís cómo los querés: Anillo de Teléfono (los"
                            + " botones redondos) o Barra de PC (una fila de teclas F)."},
            {"Si sos mago",
                    "Si sos mago, abrí ≡ › Skills y arrastrá una habilidad hasta el botón grande"
                            + " (OBJETIVO / ATACAR).",
                    "Desde ahí el botón lanza esa habilidad en lugar del golpe común. Para recuperar el"
                            + " golpe común, mantené apretado el botón grande un momento."},
            {"Modo Auto",
                    "AUTO pelea solo: ataca al monstruo que tengas elegido o al más cercano y, cuando"
                            + " cae, elige otro. Tocalo para prenderlo y otra vez para apagarlo.",
                    "Límite de 2 horas por día y por personaje. No te cura, no junta lo que sueltan los"
                            + " monstruos y no huye si te atacan varios. Se apaga solo si morís, si se acaba"
                            + " el tiempo o si pasás a Modo PC."},
            {"Chat", "Tocá «Mensaje…», abajo, para escribir. Con > lo mandás.",
                    "All, +Trade, #Party y @Clan eligen a quién le hablás."},
            {"Acomodá tu pantalla",
                    "Abrí ≡ › Options › Mobil › Editar diseño del HUD y arrastrá los cuadros dorados"
                            + " adonde quieras. Tocá Done para guardar.",
                    "Reset deja todo como venía. Tocando un cuadro, - y + lo achican o lo agrandan."},
            {"Modos y opciones",
                    "Tu pantalla tiene tres modos: Mobil, Relajado (vertical, para charlar y comerciar)"
                            + " y Modo PC (la interfaz de la PC, que se toca como con un mouse).",
                    "Se elige en ≡ › Options › Video. Para volver de Modo PC a Mobil, abrí Options y"
                            + " elegí Mobil."},
            {"Community",
                    "El botón Community, arriba de Auto, abre la comunidad del servidor: el Buffer te da"
                            + " buffs y la solapa Teleports te lleva por el mundo.",
                    "Los buffs del Community solo se pueden usar en la ciudad y fuera de combate. Cuando"
                            + " llegues al nivel 8 el juego te ofrece una guía."}};

    /** Los mismos pasos del tutorial, en inglés. */
    private static final String[][] TUTORIAL_ENGLISH = {
            {"Moving around",
                    "Put your thumb on the circle at the bottom left and slide it where you want to go."
                            + " Or tap the ground a few steps away: your character walks there.",
                    "Both ways always work; use the one you like."},
            {"Camera",
                    "Turn the camera by dragging your finger on the big button at the bottom right or"
                            + " across the scenery. Pinch with two fingers to zoom in or out.",
                    "Pick how to turn it in ≡ › Options › Mobile › Camera rotation: Joystick (the big"
                            + " button), Screen (your finger on the scenery) or both."},
            {"Target and attack",
                    "Pick a target: tap your status box at the top left, or tap another character or a"
                            + " monster. With a monster selected, tap ATACAR to fight.",
                    "You can also put something in the crosshair and tap OBJETIVO."},
            {"Skills and shortcuts",
                    "The round buttons around the big button are your shortcuts: tap one to use what it"
                            + " holds. To fill them open ≡ › Skills and drag a skill onto a button.",
                    "In ≡ › Options › Mobile › Style you pick how you want them: Phone ring (the round"
                            + " buttons) or PC bar (a row of F keys)."},
            {"If you are a mage",
                    "If you are a mage, open ≡ › Skills and drag a skill onto the big button"
                            + " (OBJETIVO / ATACAR).",
                    "From then on the button casts that skill instead of the plain attack. To get the"
                            + " plain attack back, hold the big button for a moment."},
            {"Auto mode",
                    "AUTO fights by itself: it attacks the monster you have selected or the nearest one"
                            + " and, when it falls, picks another. Tap it to turn it on and again to turn it"
                            + " off.",
                    "Limit: 2 hours a day per character. It does not heal you, does not pick up what"
                            + " monsters drop and does not run away if several attack you. It turns itself"
                            + " off if you die, if the time runs out or if you switch to PC Mode."},
            {"Chat", "Tap «Mensaje…» at the bottom to type. Tap > to send it.",
                    "All, +Trade, #Party and @Clan pick who you talk to."},
            {"Arrange your screen",
                    "Open ≡ › Options › Mobile › Edit HUD layout and drag the gold frames wherever you"
                            + " want. Tap Done to save.",
                    "Reset puts everything back as it came. Tap a frame, then - and + shrink or grow it."},
            {"Modes and options",
                    "Your screen has three modes: Mobile, Chill mode (upright, to chat and trade) and PC"
                            + " Mode (the PC interface, which you tap like a mouse).",
                    "Pick it in ≡ › Options › Video. To go back from PC Mode to Mobile, open Options and"
                            + " choose Mobile."},
            {"Community",
                    "The Community button, above Auto, opens the server's community: the Buffer gives you"
                            + " buffs and the Teleports tab takes you around the world.",
                    "The Community buffs can only be used in town and out of combat. When you reach level"
                            + " 8 the game offers you a guide."}};

    /**
     * Any value other than 0 maps to 1, so languageMode only ever holds 0 or 1: setLanguage(2) or
     * setLanguage(-1) selects Spanish.
     */
    public static void setLanguage(int value) {
        languageMode = value == 0 ? 0 : 1;
    }

    /**
     * Always 0 or 1, because languageMode starts at 1 and only setLanguage writes it.
     */
    public static int getLanguage() {
        return languageMode;
    }

    /** Carga el idioma del archivo de opciones, resuelto con el locale del aparato; si no se
     *  puede leer, sale solo del locale. */
    public static void loadLanguage(File options) {
        // The device's language code from Locale.getDefault is handed to LanguageSettings, and
        // whatever index it resolves is normalised by setLanguage.
        try {
            setLanguage(new LanguageSettings(options)
                    .resolveLanguage(Locale.getDefault().getLanguage()));
        } catch (RuntimeException e) {
            // Any RuntimeException while reading or resolving the options falls back to the index
            // LanguageSettings derives from the locale alone; checked exceptions and errors are
            // not caught here.
            setLanguage(LanguageSettings.langIndexFromLocale(
                    Locale.getDefault().getLanguage()));
        }
    }

    /** GB en el idioma elegido: en inglés, con punto decimal. */
    public static String formatGigabytes(long bytes) {
        // In English every comma in the text from GameDownloader.formatGb becomes a period; in
        // Spanish the text is returned unchanged.
        String gb = GameDownloader.formatGb(bytes);
        return languageMode == 0 ? gb.replace(',', '.') : gb;
    }

    /** Ruta de la imagen de un paso del tutorial, contando desde 0. */
    public static String tutorialImage(int step) {
        // Steps count from 0 but file names from 1: step 0 gives tutorial/paso1.png and step 9
        // gives tutorial/paso10.png.
        return "tutorial/paso" + (step + 1) + ".png";
    }

    /** Una parte (0 = título, 1 = texto, 2 = nota) de un paso del tutorial, en el idioma elegido. */
    public static String tutorialText(int step, int part) {
        // Both tables hold ten steps of three parts each, so step must be 0 to 9 and part 0 to 2;
        // any other index throws ArrayIndexOutOfBoundsException. The tables must keep the same
        // steps in the same order, since one index serves both languages.
        return (languageMode == 0 ? TUTORIAL_ENGLISH : TUTORIAL_SPANISH)[step][part];
    }

    // --- formato ---------------------------------------------------------------------------

    /** El enum en el idioma elegido. */
    public static String textOf(Message message) {
        // Any languageMode other than 0 falls to the Spanish text, matching the rule in
        // setLanguage.
        return languageMode == 0 ? message.english : message.spanish;
    }

    /** El texto de un estado de la descarga, traducido si el idioma elegido es inglés. */
    public static String statusText(GameDownloader.ProgressEvent status) {
        // In English a null message becomes an empty string through translate; in Spanish the
        // message is returned as it is, null included.
        return languageMode == 0 ? translate(status.message) : status.message;
    }

    /** Un texto en español, traducido si el idioma elegido es inglés. */
    public static String localize(String text) {
        // In Spanish the text is returned untouched; in English it goes through the table and the
        // patterns and comes back unchanged if none matches.
        return languageMode == 0 ? translate(text) : text;
    }

    /** {@code String.format} sobre el texto en el idioma elegido. Locale.ROOT: el formato no
     *  depende del idioma del aparato. */
    public static String format(Message message, Object... args) {
        // Locale.ROOT keeps the output of the %d and %s markers independent of the device locale;
        // numbers passed in as already formatted strings keep their own separator.
        return String.format(java.util.Locale.ROOT, textOf(message), args);
    }

    /** {@code String.format} sobre el texto en español, sea cual sea el idioma elegido. */
    public static String formatSpanish(Message message, Object... args) {
        // The result keeps the Spanish wording even with English chosen, so it has the exact shape
        // the Spanish keys and patterns of translate expect, and statusText or localize can turn
        // it into English later.
        return String.format(Locale.ROOT, message.spanish, args);
    }

    /** Velocidad de bajada: «4,2 MB/s», o «4.2 MB/s» en inglés. */
    public static String formatSpeed(double bytesPerSecond) {
        // Bytes are divided by 1,000,000 and rounded to one decimal with a period: 4,230,000 bytes
        // per second gives 4.2 MB/s, which in Spanish becomes 4,2 MB/s.
        String text = String.format(java.util.Locale.ROOT, "%.1f MB/s",
                bytesPerSecond / 1_000_000.0);
        // With Locale.ROOT and %.1f there is no grouping separator, so the only period is the
        // decimal one and the Spanish replace touches nothing else.
        return languageMode == 0 ? text : text.replace('.', ',');
    }

    // --- traducción ------------------------------------------------------------------------

    /**
     * Traducción al inglés de un texto en español: primero la tabla, después las reglas con
     * argumentos y por último las del comprobador. Un texto sin traducción sale tal cual.
     */
    static String translate(String text) {
        // A null input gives an empty string, so the English path never returns null.
        if (text == null) {
            return "";
        }
        // Exact lookup comes first: texts with no variable part, whether registered by hand or
        // taken from DRIVE_MESSAGES, are returned without any decimal-comma change.
        String translation = translations.get(text);
        if (translation != null) {
            return translation;
        }
        // formatRules are tried before errorRules, and within each list the first pattern that
        // matches wins; matches must cover the entire text, so a partial match never counts.
        for (Rule rule : formatRules) {
            Matcher matcher = rule.pattern.matcher(text);
            if (matcher.matches()) {
                // Una coma entre dos dígitos pasa a punto («7,5 GB» → «7.5 GB»).
                // The swap runs over the whole translated result, captured groups included. Any
                // digit-comma-digit inside a captured reason also becomes a period.
                return DECIMAL_COMMA.matcher(matcher.replaceFirst(rule.replacement)).replaceAll(".");
            }
        }
        // Because every pattern is anchored and tried with matches, the shorter Faltan … tocá
        // Reintentar. pattern never takes the longer text that adds the previous-version sentence,
        // so the order of those two rules does not matter.
        for (Rule rule : errorRules) {
            Matcher matcher = rule.pattern.matcher(text);
            if (matcher.matches()) {
                // For example, Listo. Se liberaron 2,3 GB de la versión anterior. captures 2,3,
                // and the result reads Ready. 2.3 GB from the previous version were freed up.
                return DECIMAL_COMMA.matcher(matcher.replaceFirst(rule.replacement)).replaceAll(".");
            }
        }
        // Nothing matched: the Spanish text comes back unchanged, so a new or reworded message
        // shows in Spanish instead of failing.
        return text;
    }

    // --- tabla de traducciones -------------------------------------------------------------

    /** Una fila por texto en español, con su texto en inglés. */
    private static final Map<String, String> translations = new HashMap<String, String>();
    /**
     * Matches only a comma with a digit right before and after it and consumes only the comma: 7,5
     * becomes 7.5 and 1,2,3 becomes 1.2.3, while a comma followed by a space stays.
     */
    private static final Pattern DECIMAL_COMMA = Pattern.compile("(?<=\\d),(?=\\d)");

    /**
     * HashMap.put keeps the last value for a repeated key, so registering the same Spanish text
     * twice leaves the later English text; the Drive texts without markers go into this same map.
     */
    private static void register(String spanish, String english) {
        translations.put(spanish, english);
    }

    static {
        // This block runs during class initialisation in textual order, after translations is
        // created above it; moving it above that declaration would make register throw
        // NullPointerException while the class loads.
        register("Comprobando la versión…", "Checking the version…");
        register("Verificando los archivos…", "Verifying the files…");
        register("La última vez el juego se cerró al arrancar: verificando los archivos…",
                "The game closed on startup last time: verifying the files…");
        register("Bajando…", "Downloading…");
        register("Bajando el juego…", "Downloading the game…");
        register("Instalando…", "Installing…");
        register("Listo.", "Ready.");
        register("Descarga en pausa. Lo bajado queda guardado.",
                "Download paused. What you've downloaded is saved.");
        register("Se llenó el almacenamiento. Liberá espacio y tocá Reintentar.",
                "Storage is full. Free up some space and tap Retry.");
        register("Sin conexión con el servidor de descargas: se juega con lo instalado.",
                "No connection to the download server: playing with what is installed.");
        register("El servidor todavía no publicó esta versión; se juega con lo instalado.",
                "The server hasn't published this version yet; playing with what is installed.");
        register("El servidor publicó una versión con fecha que no coincide con la del teléfono. Revisá la fecha y la hora.",
                "The server published a version whose date doesn't match your phone's. Check the date and time.");
        register("El servidor ofrece una versión más vieja que la que ya aceptó este teléfono: no se usa.",
                "The server offers an older version than the one this phone already accepted: it won't be used.");
        register("La app está mal armada (configuración del lanzador).",
                "The app is badly built (launcher configuration).");
        register("El archivo bajado no es una app válida.",
                "The downloaded file is not a valid app.");
        register("La app bajada es de otro paquete: no se instala.",
                "The downloaded app belongs to another package: it won't be installed.");
        register("La app bajada no es más nueva que la instalada.",
                "The downloaded app is not newer than the installed one.");
        register("La app bajada no está firmada por nosotros: no se instala.",
                "The downloaded app isn't signed by us: it won't be installed.");
        register("No se pudo revisar la app bajada.",
                "Couldn't check the downloaded app.");
        // A key must equal the incoming Spanish text character for character, including the
        // ellipsis character and final period; the two concatenated parts form one key with a
        // single space between them.
        register("Instalación cancelada. Podés instalarla cuando quieras desde esta"
                + " pantalla.", "Installation cancelled. You can install it any time from this screen.");
    }

    /**
     * Textos del comprobador con número o motivo adentro. La izquierda es un patrón; los grupos
     * de captura se vuelven a poner en el mismo orden a la derecha. Se usa la primera que coincide.
     */
    private static final Rule[] errorRules = {
            new Rule("^Falló la descarga: (.*)$", "Download failed: $1"),
            new Rule("^Error inesperado: (.*)$", "Unexpected error: $1"),
        new Rule("^La versión publicada no pasó la verificación \\((.*)\\)\\. No se baja nada\\.$",
                "The published version failed verification ($1). Nothing is downloaded."),
            new Rule("^Bajando la versión (\\d+)…$", "Downloading version $1…"),
            new Rule("^Hay que bajar ([\\d.,]+) GB y no estás con WiFi\\. ¿Bajarlo con datos móviles\\?$",
                "You need to download $1 GB and you're not on WiFi. Download it with mobile data?"),
            new Rule("^(\\d+) archivo\\(s\\) dañado\\(s\\): se vuelven a bajar\\.$",
                "$1 damaged file(s): they will be downloaded again."),
                new Rule("^Faltan ([\\d.,]+) GB libres para bajar el juego \\(hacen falta ([\\d.,]+)"
                        + " GB y hay ([\\d.,]+) GB\\)\\. Liberá espacio y tocá Reintentar\\.$",
                    "You are missing $1 GB of free space to download the game ($2 GB needed, $3"
                            + " GB available). Free up some space and tap Retry."),
                new Rule("^Faltan ([\\d.,]+) GB libres para bajar el juego \\(hacen falta ([\\d.,]+)"
                        + " GB y hay ([\\d.,]+) GB\\)\\. Liberá espacio y tocá Reintentar\\. La versión"
                        + " anterior del juego ocupa ([\\d.,]+) GB y ya no sirve para esta app:"
                        + " podés borrarla\\.$",
                    "You are missing $1 GB of free space to download the game ($2 GB needed, $3"
                            + " GB available). Free up some space and tap Retry. The previous"
                            + " version of the game takes up $4 GB and no longer works with this"
                            + " app: you can delete it."),
                new Rule("^Esta app \\(versión (\\d+)\\) es más nueva que la publicada \\((\\d+)\\)\\."
                        + " Esperá a que se publique y volvé a abrirla\\.$",
                    "This app (version $1) is newer than the published one ($2). Wait for it to"
                            + " be published and open it again."),
                new Rule("^Hay una versión nueva de la app \\((\\d+)\\)\\. Tocá Instalar: los datos y"
                        + " lo bajado se conservan\\.$",
                    "There is a new version of the app ($1). Tap Install: your data and what"
                            + " you've downloaded are kept."),
                new Rule("^Listo\\. Se liberaron ([\\d.,]+) GB de la versión anterior\\.$",
                    "Ready. $1 GB from the previous version were freed up."),
                new Rule("^No se pudo instalar la app nueva \\(código (\\d+)\\)\\.$",
                    "Couldn't install the new app (code $1)."),
            };

    /** Textos del modo de bajada y del “Bajar con Drive” que se traducen por la tabla. */
    private static final Message[] DRIVE_MESSAGES = {
        Message.MODO_TITULO, Message.DRIVE_ESPERA, Message.DRIVE_FALTA_LUGAR,
        Message.DRIVE_NO_ES_MUNDO, Message.DRIVE_EN_LA_NUBE, Message.DRIVE_INCOMPLETO,
        Message.DRIVE_INSTALANDO, Message.DRIVE_VERSION_VIEJA, Message.DRIVE_PARTE_DANADA,
        Message.DRIVE_A_MEDIAS, Message.DRIVE_NO_ESTA, Message.DRIVE_HACE_FALTA_INTERNET,
        Message.DRIVE_REVISANDO,
    };

    /** Reglas armadas a partir de los textos de {@link #DRIVE_MESSAGES} que llevan %s o %d. */
    private static final List<Rule> formatRules = new ArrayList<Rule>();

    static {
        // This block needs translations, DRIVE_MESSAGES and formatRules already created, which
        // their declarations above it guarantee. Of the thirteen listed constants, the eight
        // without a % go into the table as exact pairs and the other five become one pattern each.
        for (Message message : DRIVE_MESSAGES) {
            if (message.spanish.indexOf('%') < 0) {
                translations.put(message.spanish, message.english);
                continue;
            }
            // '%d' pasa a ser un grupo de dígitos y '%s' un grupo de texto; en inglés cada marca
            // se vuelve $1, $2… en el mismo orden.
            StringBuilder spanish = new StringBuilder("^");
            // Only %s and %d count as markers; any other % sequence stays literal text in both
            // languages.
            java.util.regex.Pattern placeholder = java.util.regex.Pattern.compile("%[sd]");
            java.util.regex.Matcher found = placeholder.matcher(message.spanish);
            int from = 0;
            while (found.find()) {
                // Each literal stretch between markers is quoted, because the Spanish texts carry
                // regex metacharacters such as periods, parentheses and question marks that must
                // match themselves.
                spanish.append(java.util.regex.Pattern.quote(
                        message.spanish.substring(from, found.start())));
                // %d becomes a digit group and %s a lazy group of any text; with the anchors the
                // lazy group still has to stretch until the whole text matches.
                spanish.append(found.group().equals("%d") ? "(\\d+)" : "(.+?)");
                from = found.end();
            }
            // The remainder after the last marker is quoted too, and the pattern is closed with $.
            // For DRIVE_PARTE_DANADA this yields ^, the quoted text up to the opening parenthesis,
            // (.+?), the quoted rest from MB) to the final period, and $.
            spanish.append(java.util.regex.Pattern.quote(message.spanish.substring(from)))
                    .append('$');
            StringBuilder english = new StringBuilder();
            java.util.regex.Matcher holes = placeholder.matcher(message.english);
            // The nth marker in the English text is replaced by a reference to group n by position
            // alone. An English text with more markers than the Spanish one would make
            // replaceFirst throw IndexOutOfBoundsException when the text is translated.
            int grupo = 0;
            StringBuffer replacement = new StringBuffer();
            while (holes.find()) {
                grupo++;
                // The escaped dollar makes appendReplacement write a literal $1, $2… into the
                // template; an unescaped $1 would refer to a group of this marker matcher, which
                // has none, and would throw.
                holes.appendReplacement(replacement, "\\$" + grupo);
            }
            // appendTail copies the English text after the last marker. The finished template is
            // used later by replaceFirst, so it must contain no other dollar sign or backslash.
            holes.appendTail(replacement);
            english.append(replacement);
            // Rules are added in DRIVE_MESSAGES order, which is the order translate tries them.
            formatRules.add(new Rule(spanish.toString(), english.toString()));
        }
    }

    /** Una línea de traducción: el patrón del texto en español y su plantilla en inglés. */
    private static final class Rule {
        /**
         * Compiled once at class load; an invalid pattern makes class initialisation fail with a
         * PatternSyntaxException.
         */
        final Pattern pattern;
        /**
         * A replaceFirst template in which $n inserts group n of the Spanish match; the
         * decimal-comma swap in translate runs after the insertion.
         */
        final String replacement;
        Rule(String pattern, String replacement) {
            // DOTALL lets the (.*) and (.+?) groups match line breaks, so a captured reason
            // spanning several lines still lets the whole text match.
            this.pattern = Pattern.compile(pattern, Pattern.DOTALL);
            this.replacement = replacement;
        }
    }
}
