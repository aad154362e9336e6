/*
 * Each constant stores three strings in its own fields, and three getters each return one of them,
 * so callers look up a text first by constant and then by language. The constants are built once,
 * when the enum class initializes. The setters overwrite a stored string in place, so every later
 * getter call on that constant, anywhere in the program, sees the change until the class is loaded
 * again. Nothing here tracks a current language or falls back from one column to another; the
 * caller decides which getter to use. Many texts carry HTML tags and entities, while a few break
 * lines with \n instead, so how a text looks depends on how it is rendered.
 */
package com.obvizo.library.i18n;

// Display texts, each given as English, German and Korean
public enum T {

    /**
     * Declaration order sets each constant's ordinal() and its position in values(). Adding a
     * constant anywhere but the end therefore shifts the ordinal of every constant after it, which
     * matters to any code that stores ordinals or iterates values(). The constant name is what
     * name() returns and valueOf accepts, so renaming a constant changes its lookup key as well as
     * its references.
     */
    FOLDERNAME("Foldername","Ordnername",""),
    MEDIA_DIRS("Local Media Directories", "Lokale Medien Verzeichnisse",""),
    SERVER_DIRS("Obvizo-Server Directories","",""),
    RADIO_DIRS("Internet Radios","",""),
    LANGUAGE("Language","Sprache",""),
    LANG_ENGLISH("English","Englisch",""),
    LANG_GERMAN("German","Deutsch",""),
    CONFIG_DIR("Recording-Directory","Verzeichnis für Radio-Aufnahmen",""),
    /**
     * The German text holds the escape \n, a line feed, and the English text holds none. A plain
     * text view breaks the German line at that point, while an HTML renderer treats the line feed
     * as ordinary white space.
     */
    ONLY_IN_FULLVERSION("This function is only available in the full version","Diese Funktion gibt's leider nur \n in der Vollversion",""),
    ACTION("Action","Aktion",""),
	OK("OK","OK",""),
    CANCEL("Cancel","Abbrechen",""),
    CONFIRM("Confirm","Bestätigen",""),
    SAVE("Save","Speichern",""),
    DELETE("Delete","Löschen",""),
    RENAME("Rename","Umbenennen",""),
    CHOOSE("Choose", "Auswählen",""),
                FINISH("End","Beenden",""),
    NEW("New","Neu",""),
    START("Start","Start",""),
    STOP("Stop","Stop",""),
    NEXT("Next","Nächster",""),
    PREV("Previous","Letzter",""),
    PLAY("Play","Play",""),
    EDIT("Edit","Bearbeiten",""),
    MOVETO("Move to","Verschieben nach",""),
    BACK("back","zurück",""),
    DIRECTORY("Directory","Verzeichnis",""),
    SAVE_CONFIG_IN("Save in","Speichern in",""),
    PREFERENCES("Preferences","Einstellungen",""),
    PLAYLISTS("Playlist","",""),
    NEWPLAYLIST("New playlist","",""),
    INTERNETRADIOS("Radio","Radios",""),
    LOCAL_MEDIA("Local","Lokal",""),
    HELP("Help","Hilfe",""),
    EXPIRED("Expired","",""),
    OBVIZO_SERVER("Obvizo Server","",""),
    MARK("remark","Merken",""),
    TOPLAYLIST("To playlist","",""), 
    DEFAULT_PLAYLIST_NAME("Example Playlist","",""),
    LAST_PLAYED("Last Played","Zuletzt gespielt",""),
    LAST_LISTEN("Last Listen","Zuletzt gehört",""),
    RECENT_PLAYED("Recent Played","Am häufigsten gespielt",""),
    QUICKLIST("Quicklist","",""),
    PLAY_QUICKLIST("Play Quicklist","",""),
    CLEAR_QUICKLIST("Clear Quicklist","",""),
    RADIOFOLDER("Radio Recordings","Radio Aufnahmen",""),
    COUNTRIES("Countries","Länder",""),
    ADD_STATION("Add Station","Station hinzufügen",""),
    DESCRIPTION("Description","Beschreibung",""),
    KEYWORDS("Keywords","Schlagworte",""),
    FILENAME("Filename","Dateinahme",""),
    OBVIZO_RESET("Obvizo reset","Obvizo zurücksetzen",""),
    HOME("Home","Home",""),
    RECORDINGMODE_ENABLE("","",""),
    RECORDINGMODE_DISABLE("","",""),
    BLACK("Black","Schwarz",""),
    BLUE("Blue","Blau",""),
    GREEN("Green","Grün",""),
    STATIONBUTTON("Station Button","Stationstaste",""),
    SAVEON("save on","speichern auf",""),
    MORE("more","mehr",""),
    ACCURACY("accuracy","Genauigkeit",""),
    DISTANCE("distance","Entfernung",""),
    TOTAL_SPEED("total speed","durchschnittliches Tempo",""),
    /**
     * This shares the English text of TOTAL_SPEED but shortens the German to durchschn. instead of
     * durchschnittliches, which gives a caller a narrower German label for the same idea.
     */
    TOTAL_SPEED_SHORT("total speed","durchschn. Tempo",""),
    LAST_SPEED("current speed","aktuelles Tempo",""),
    TIME("time","Zeit",""),
    CONTINUE("continue","Weiter geht's",""),
    METERS("meters", "Meter",""),
    KILOMETERS("kilometers", "Kilometer",""),
    KILOMETERS_PER_HOUR("kilometers per hour", "Kilometer pro Stunde",""),
    SPEAK_INTERVALL("speak intervall","Ansage Intervall",""),
    PUBLISH("publish","Veröffentlichen",""),
    PUBLISH_TRACK("publish track","Route veröffentlichen",""),
    TRACKING("tracking","Tracking",""),
    TRACKS_AROUND("tracks around","Routen in der Umgebung",""),
    MY_TRACKS("my tracks","Meine Routen",""),
    TRACK("track","Route",""),
    TRACK_LENGTH("track length","Streckenlänge",""),
    SECTION_SPEED("section speed","Abschnitts-Tempo",""),
    SECTION_TIME("section time","Abschnitts-Zeit",""),
    SECTION_DISTANCE("section distance","Abschnitts-Länge",""),
    ACCEPT("accept","Akzeptieren",""),
    CURRENT_STATIONS("currently playing","User hören gerade",""),
    MY_STATIONS("my stations","Meine Stationen",""),
    STATION_BUTTON("station buttons","Stationstasten",""),
    STATION_BUTTON_LIST("button list","Stationstasten List",""),
    STATION_CURRENT("user stations","Stationstasten",""),
    SOUND_VOLUME("sound volume","Lautstärke",""),
    HOME_SCREEN("home screen","Startseite",""),
    MESSAGE_NETWORK_ERROR("error while connecting server. Please try again later ...","Es konnte keine Verbindung zum Server hergestellt werden. Bitte versuchen Sie es später nochmal ...",""),
    MESSAGE_SYNC_SERVER("synchronizing with server","Synchronisiere mit Server",""),
    SHARE("share","Senden an",""),
    QUANTITY("quantity","Anzahl",""),
    SYNCHRONIZE("synchronize","Synchronisieren",""),
    MY_SYNCS("my sync's","Meine Sync's",""),
    VALID_UNTIL("valid until","gültig bis",""),
    VALID_FROM("valid from","gültig von",""),
    TRACKS_FROM("tracks from","alle Ergebnisse ab",""),
    VALIDITY("validity","Gültigkeit",""),
    HOURS("hours","Stunden",""),
    DAY("day","Tag",""),
    DAYS("days","Tage",""),
    UNLIMITED("unlimited","unbegrenzt",""),
    YEAR("year","Jahr",""),
    NOW("now","jetzt",""),
    TODAY("today","heute",""),
    YESTERDAY("yesterday","gestern",""),
    LAST_7_DAYS("last 7 days","letzten 7 Tage",""),
    NEW_SYNC("new sync","Neuer Sync",""),
    SYNC_REQUEST("sync request","Sync Anfrage",""),
    /**
     * The 6 here is only text. The same figure is written into TEXT_SYNC_DURATION and
     * TEXT_UPGRADE_FULL_VERSION3_TRACKER, so all three must be edited together to keep the wording
     * consistent. None of them sets a duration.
     */
    QUICK_SYNC("new 6 hour sync","neuer 6 Stunden Sync",""),
    SIMPLE_TRACKER("Simpe Run","",""), 
    SCHEDULES("schedules","Aufnahmelisten",""),
    MY_SCHEDULES("my schedules","Meine Aufnahmelisten",""),
    PUBLIC_SCHEDULES("public schedules","Öffentliche Aufnahmelisten",""),
    /**
     * The weekday constants hold two-letter abbreviations ending in a period. English and German
     * differ where the day names begin differently, for example S_TUESDAY gives Tu. and Di., and
     * S_THURSDAY gives Th. and Do.
     */
    S_MONDAY("Mo.","",""),
    S_TUESDAY("Tu.","Di.",""),
    S_WEDNESDAY("We.","Mi.",""),
    S_THURSDAY("Th.","Do.",""),
    S_FRIDAY("Fr.","",""),
    S_SATURDAY("Sa.","",""),
    S_SUNDAY("Su.","So.",""),
    /**
     * Country and region names. According to their texts, AMS and AMC name regions rather than
     * single countries. CANADA, USA and CHINA use the same spelling in both the English and German
     * columns.
     */
    GREAT_BRITAIN("United Kingdom","Groß Britannien",""),
    FRANCE("France","Frankreich",""),
    USA("USA","USA",""),            
    GERMANY("Germany","Deutschland",""),
    CANADA("Canada","Canada",""),
    SPAIN("Spain","Spanien",""),
    NETHERLANDS("Netherlands","Niederlande",""),
    CHINA("China","China",""),
    AMS("South-America","Südamerika",""),
    AMC("Central-America, Caribbean","Mittelamerika, Karibik",""),
    ALL("All","Alle",""),
    OTHER("Other","Andere",""),
    ADVANCED_SEARCH("","",""),
    REFRESH_OBVIZO_FM("","",""),
    REFRESH_LOCAL_MEDIA("","",""),
    RECOMMENDED_STATIONS("","",""),
    NEW_FOLDER("New Folder","",""),
    CONFIG_DIRPICKER_FOOTER("Save in: ","Speichern in:",""),
    CONFIG_DIRPICKER_HEADER("-+Configuration Directory","Konfigurationsverzeichnis",""),
    LOCAL_DIRPICKER_HEADER("Choose Media Directory","Medienverzeichnis auswählen",""),
    LOCAL_DIRPICKER_FOOTER("Dir.: ","Verzeichnis:",""),
    CHOOSE_CONFIGDIR("Choose Config Directory","Konfigurationsverzeichnis auswählen",""),
    MEDIA_SEARCHVIEW("","",""), 
    UPGRADE_FULLVERSION("Upgrade to full version","Aktivieren Vollversion",""), 
    ADVERTISING("advertising","Werbung",""), 
    MORE_APPS("more apps","mehr Apps",""), 
    SHOP_NAVIGATOR("Shop Navigator","Shop Navigator",""),
    SHOP_NAVIGATOR_DETAIL("the shopping list with navigation assistance through the supermarket","die Einkaufsliste mit Routenplaner durch den Supermarkt",""),
    ACTIVATE("activate","aktivieren",""),
    DEACTIVATE("deaktivate","deaktivieren",""),
    ACTIVE("active","aktiv",""),
    DEACTIVE("deactive","deaktiv",""),
    FEEDBACK("Feedback & missing stations","Feedback & fehlende Stationen",""),
    CUT_MP3("cut mp3","MP3 schneiden",""),
    SLEEP_SAVE("Sleep Timer and save mp3","Sleep Timer incl. Speichern",""),
    QUESTION_ENTRY_REMOVED("really delete entry?","Eintrag wirklich löschen?",""),
    QUESTION_FOLDER_REMOVED("really delete folder with content?","Ordner incl. Inhalt wirklich löschen?",""),
    QUESTION_PLAYLIST_REMOVED_ENTRIES_SELECTED("","",""),
    QUESTION_PLAYLIST_REMOVED_ENTRIES_ALL("","",""),
    /**
     * The quoted '..old.mp3' is spelled the same in both columns, so changing that name means
     * editing both strings.
     */
    QUESTION_CUT_MP3("cut MP3? - original saved at '..old.mp3'","MP3 Schneiden? - Original findet sich unter '..old.mp3'",""),
    QUESTION_CLOSE_PLAYER("close player?","Player beenden?",""),
    QUESTION_PUBLISH_TRACK("publish track?","Route veröffentlichen?",""),
    QUESTION_ACCEPT_SYNC_REQUEST("Do you accept this sync request?","Möchten Sie die Synchronisations-Anfrage akzeptieren? ",""), 
    TEXT_SYNC_DURATION("please note: in the light version, the sync-token are valid for a maximum of 6 hours ","Bitte berücksichtigen Sie: In der Light-Version beträgt die die maximale Synchronizationsdauer 6 Stunden",""), 
    TEXT_EXPIRED_VIEW("","",""),
    TEXT_FIRSTRUN_VIEW("Welcome \nTo listen and to save Internet-Radio-Streams, you need some temporary space on your device. "
                      + "I recommend to leave about 100 MB free space on the SD-Card. "
                                ,"Herzlich Willkommen \nUm Internet-Radio-Streams hoeren und speichern zu koennen, wird temporaerer Speicherplatz auf der SD-Card benoetigt. "
                                + "\nIch empfehle hier, so um die 100 MB freizuhalten. "
                                ,""),
	/**
	 * This text uses markup throughout: <b> for the headline and <br/> for line breaks. It needs
	 * an HTML-capable view; as plain text the tags would appear literally. Its two figures, 50 MB
	 * as the minimum and 100 MB as the recommendation, are only text and are not tied to anything
	 * in this enum.
	 */
	TEXT_NOTENOUGH_SPACE("<b>Not enough space</b> <br/><br/>the player needs at least 50 MB <br/>temporary space on the SD-Card. <br/> (Recommended are 100 MB). " +
	                    "<br/><br/>Please delete some files from  <br/>your Card and start again. " 
	                     ,"<b>Nicht genügend Speicherplatz</b> <br/><br/>Der Player benötigt mindestens 50 MB <br/>temporären Speicherplatz auf der SD-Karte." +
	                     " <br/> (Empfehlen würde ich 100 MB)."+ 
	                     " <br/><br/>Bitte nicht benötigte Dateien löschen <br/>und erneut starten. "
	                     ,""),
    TEXT_FIRSTUPDATE_VIEW("","",""),
    TEXT_REFRESH_OBVIZO("","",""),
    TEXT_SERVERINTRO_VIEW("","",""),
    /**
     * Like TEXT_FIRSTRUN_VIEW, this text breaks lines with \n and contains no HTML tags.
     */
    TEXT_NOSDCARD_VIEW("the player needs some space for temporary files. \n" +
                       "Please choose a media (for example a SDCARD) with about 100 MB free space "
                     ,"Der Player benötigt einigen Platz für temporäre Dateien. \n"+
                      "Bitte wählen Sie ein Medium (z.Bsp. SDCARD) aus, welches über ca. 100 MB freien Speicher verfuegt.   "  
                     ,""),
    TEXT_FM_ADDSTATION_VIEW("","",""),
    /**
     * The English pieces start and end with spaces, so joining "currently not  " to " available. "
     * puts three spaces between not and available. HTML rendering collapses any run of white space
     * into one, so only a single space is shown there.
     */
    TEXT_FM_CORRUPT_STREAM(" This station is currently not  "+  
            " available. " +
            " Please try again later. <br/><br/>", 
           "Die ausgewählte Station ist zurzeit nicht erreichbar. "+  
           "Bitte versuchen Sie es später noch einmal. <br/> <br/> "
          ,""),
    TEXT_RELEASE_NOTES_VIEW("","",""),
    TEXT_CORRUPT_VIDEO_VIEW("","",""),
    /**
     * The closing address is bare text after a <br/>, not an anchor element, so HTML rendering by
     * itself shows it as text and does not make it a link.
     */
    TEXT_FEEDBACK("Feel free to leave missing stations, critics, suggestions, etc ... " +   
            "    <br/>" +
            "You can find my answers to your comments at<br/><br/>" +
            "https://twitter.com/exampleplayer/tweets  <br/>", 
      "Hier könnt ihr alles loswerden <br/>" +
      " (fehlende Stationen,Lob+Kritik,Fehlerhinweise,  Vorschläge, usw.) <br/>" +
      "Meine Antworten zu den Feedbacks  findet ihr auf <br/> <br/>" +
                            " https://mobile.twitter.com/exampleplayer/tweets <br/>"
      ,""),
	                     
	/**
	 * Each topic is a caption line followed by an address line, with blocks separated by
	 * <br/><br/>. The English and German columns list the same addresses in the same order, so
	 * changing an address requires editing both columns.
	 */
	TEXT_HELP("<b>     Help </b><br/><br/>a short introduction <br/>" +
            "http://www.youtube.com/watch?v=example0001 <br/><br/>" +
            "how to convert a video <br/>" +
            "http://www.youtube.com/watch?v=example0002 <br/><br/>"+
            "frequently asked questions <br/>" +
            "http://faq.example/faq.seam <br/><br/>" +
            "Obvizo on Twitter <br/> " +
            "http://twitter.com.simpleradio.premiumplayer <br/><br/>" +
            "Or just send your questions / comments <br/>with the feedback button below  <br/>" 
                 
            ,"<b>     Hilfe </b><br/><br/>Eine kurze Einführung <br/>"+
            "http://www.youtube.com/watch?v=example0001 <br/><br/>" +
            "Wie konvertiere ich ein Video <br/>" +
            "http://www.youtube.com/watch?v=example0002 <br/><br/>"+
            "Häufige Fragen <br/>" +
            "http://faq.example/faq.seam <br/><br/>" +
            "Obvizo auf Twitter <br/> " +  
            "http://twitter.com.simpleradio.premiumplayer <br/><br/>" +
            "Oder nutzt für Fragen + Anmerkungen <br/>den Feedback-Knopf weiter unten  <br/>" 
            ,""),
	/**
	 * TEXT_HELP_PIN, TEXT_HELP_SECTION, TEXT_HELP_INFO and TEXT_HELP_PUBLISH all follow one
	 * layout: a heading in <b>, a <br/>, then one or more sentences. Where a text is built from
	 * several literals, any space between sentences has to sit inside a literal, because + adds
	 * none.
	 */
	TEXT_HELP_PIN("<b>pin-symbol </b><br/>drag the pin, to change position. " +
	              "This is useful if the GPS position is inaccurate. Distance and speed are automatically adjusted." +
            "With a <b>click</b> you get a Streeview of the position, if it is available.  "
	             ,"<b>Pin-Symbol </b><br/>ziehen Sie das Pin-Symbol an eine beliebige Stelle, um die Position zu verändern." +
	              "Dies ist sinnvoll, wenn die GPS-Position ungenau ist. Entfernung und Geschwindigkeit werden automatisch angepaßt." +
	              " Mit einem <b>Klick</b> auf das PIN-Symbol erhalten Sie - soweit vorhanden - eine Streetview Ansicht der Position <br/>"
	             ,""),
	TEXT_HELP_SECTION("<b>Section-Info</b><br/>Get the distance, duration and speed of the track-section by a click on a section line. <br/>", 
	                "<b>Abschnitts-Info</b><br/>Mit einem Klick auf einen beliebige Linie der Strecke erhalten Sie eine Information über Länge, Dauer" +
	                " und Geschwindigkeit des Strecken Abschnitts. <br/>"
	                ,""),
	TEXT_HELP_INFO("<b>Track-Info</b><br/>Get the track distance, duration and speed by a click on the info-icon. <br/>"   
	            ,"<b>Strecken-Info</b><br/>Mit einem Klick auf das Info-Symbol erhalten Sie Informationen über Länge, Dauer" + 
	             " und Geschwindigkeit der Gesamtstrecke. <br/>"
	             ,""),
	TEXT_HELP_PUBLISH("<b>publish track</b><br/>Publish this track as a tip for 'Simple Run' user in your neighborhood <br/>" +
                   "Activation is anonymous and can be reversed in the app."
                 ,"<b>Strecke veröffentlichen</b><br/>Mit einem Klick können Sie diese Route als Tipp für andere 'Simple Run' Benutzer  veröffentlichen. " +
                  "Die Freischaltung erfolgt anonym und kann in der App wieder rückgängig gemacht werden. <br/>"
                 ,""),
	/**
	 * TEXT_NOPREMIUM_HEADLINE, _INTRO and _END hold a headline, an opening and a closing list. The
	 * headline is the same words in both columns and has no markup, while the other two use <br/>
	 * breaks.
	 */
	TEXT_NOPREMIUM_HEADLINE("Premium feature","Premium feature",""),                 
	TEXT_NOPREMIUM_INTRO("Sorry, this is a premium feature .. <br/><br/> "
                    ,"Dies ist leider ein Premium Feature .. <br/><br/> "
                    ,""),
    TEXT_NOPREMIUM_END("More premium features are: <br/>  - unlimited radio recording"
                     ,"Die premium Version enthält: <br/>  - unlimitierte Radio-Aufnahmen"
                     ,""),	         
    TEXT_OBVIZO_UPDATE("a new version is availabe on Google Play.<br/><br/>Please update ..."
                        ,"Eine neue Version steht auf Google-Play zur Verfügung.<br/><br/>Bitte führen Sie ein Update durch ..."
                        ,""),
    TEXT_SHOPPING("Are you also tired of running, crisscrossing the supermarket, because you just do not know anymore where is the milk, or just the shopping list is sorted incorrectly?"+
                  " <br/>This helps the Shop Navigator, a shopping list with integrated route planner for the supermarket.Integrate this app with a few clicks <br/><br/>"
                 ,"Sind Sie es auch leid, kreuz und quer durch den Supermarkt zu laufen, weil Sie gerade nicht mehr wissen," +
                  " wo die Milch steht oder einfach der Einkaufzettel falsch sortiert ist? <br/>" +
                  " Hier hilft Obvizo's Shop Navigator, ein Einkaufszettel mit integriertem Routenplaner für den Supermarkt. <br/><br/>" +
                  " Integrieren Sie mit wenigen Clicks diese App in den Player"
                 ,""),
    /**
     * The &nbsp; entities indent continuation lines under each dash. Like the tags, they need HTML
     * rendering to appear as spaces.
     */
    TEXT_SIMPLE_RADIO("Simple Radio is an internet radio player with thousands of radio stations worldwide, including <br/><br/>" +
                      "- record internet radio stream<br/>" +
                      "&nbsp;&nbsp;&nbsp; to your SD Card for<br/>" +
                      "&nbsp;&nbsp;&nbsp; later listening.<br/>" +
                      "- cut functionality for<br/>" +
                      "&nbsp;&nbsp;&nbsp; recorded mp3's.<br/>" +
                       "- timeshift functionality <br/>"+
                      "- sleeptimer <br/>" 
                     ,"Simple Radio ist ein Internet Radio Player mit den" +
                      " folgenden Features: <br/><br/>- große Senderauswahl vor allem an <br/>&nbsp;&nbsp;&nbsp;deutschen Stationen<br/>"+ 
                      "- Radiosendungen können als<br/>&nbsp;&nbsp;&nbsp;mp3 abgespeichert werden.<br/>" +
                      "- via 'Timeshift' kann man innerhalb<br/>&nbsp;&nbsp;&nbsp;der gerade gehörten Sendung<br/>&nbsp;&nbsp;&nbsp;zurückspringen.<br/>"+
                      "- Speichern der Lieblingssender<br/>&nbsp;&nbsp;&nbsp;über Stationstasten <br/>"+
                      "- Sleeptimer <br/>"
                     ,""),
    
    TEXT_SIMPLE_RUN("This app is a useful fitness helper for running or cycling. It tracks and stores your personal workouts.<br/>" +
                    "A live synchronization between multiple devices is possible.<br/> " +
                    " You can see track-tipps of other 'Simple Run' users around your location <br/><br/>"
                   ,"Dieser praktische Fitness-Helfer unterstützt Sie beim Laufen oder Radfahren. "+
    		            "Die zurückgelegten Strecken werden gespeichert und auf Google Maps bzw. Streetview dargestellt. <br/>"+
                    "Eine Live-Synchronisierung zwischen mehreren Geräten ist möglich. " +
                    " Darüberhinaus finden Sie in der App Streckenempfehlungen von 'Simple Run'-Benutzern aus Ihrer Umgebung <br/><br/>"
                   ,""),    
                 
    /**
     * This text ends with a colon that announces two options. The next two constants, TEXT_BANNER2
     * and TEXT_BANNER3, each hold the wording of one option.
     */
    TEXT_BANNER1("Unfortunately, this app is also funding on advertising.   <br/>If this bothers, you can do two things:"
               ,"Leider finanziert sich auch diese App über Werbung.   <br/>Falls dies stört, können Sie 2 Dinge tun:"
               ,""),
               
    /**
     * The click figures are only text. TEXT_BANNERHELP repeats the 5-click figure, and
     * MESSAGE_BANNER_LEFT repeats the one-click-per-hour rule, so a change to either figure has to
     * be made in each of these strings.
     */
    TEXT_BANNER2("after 5 banner-clicks advertising is automatically switched off Please click only 1 banner per hour"
                ,"nach 5 Banner-Clicks wird die Werbung automatisch abgeschaltet. Bitte klicken Sie dabei nur einen Banner pro Stunde"
                ,""),              

    TEXT_BANNER3("upgrade to full version  "
                ,"Nehmen Sie einen Upgrade auf die Vollversion vor. "
                ,""),                
                              
    /**
     * This text ends with a colon that introduces a list of restrictions. It is shared by two sets
     * that follow, the _TRACKER constants and the _RADIO constants, both numbered from 2 to 8.
     */
    TEXT_UPGRADE_FULL_VERSION1("You are currently using the light version of the app. With this release, the following restrictions are associated:"
                              ,"Sie benutzen zurzeit die Light-Version der App. Mit dieser Version sind folgende Einschränkungen verbunden: "
                              ,""), 
    /**
     * The digit in these names is a position within its own set and does not carry the same
     * meaning across sets. VERSION5_TRACKER and VERSION4_RADIO hold the same timeshift text,
     * VERSION6_TRACKER and VERSION5_RADIO hold the same cut text, and VERSION2 and VERSION8 match
     * in both sets. Editing one of these texts therefore means finding its twin by content, not by
     * number.
     */
    TEXT_UPGRADE_FULL_VERSION2_TRACKER("after 3 days of banner advertising appears"
                                       ,"ab dem 3. Tag erscheint Bannerwerbung" 
                                       ,""),
    TEXT_UPGRADE_FULL_VERSION3_TRACKER("Sync's between devices are only valid for 6 hours"
    								   ,"Sync's zwischen verschiedenen Geräten sind nur 6 Stunden gültig."
    								   ,""),
    TEXT_UPGRADE_FULL_VERSION4_TRACKER("you can't increase speak-interval"
                                       ,"Das Ansage-Intervall kann nicht erhöht werden"
                                       ,""),
    TEXT_UPGRADE_FULL_VERSION5_TRACKER("no timeshift available while listening to the radio. "
                                      ,"die 'Timeshift'-Funktion beim Radiohören ist nicht aktiv"
                                      ,""), // Zeitversetzungsfeature für Radiohören      
    TEXT_UPGRADE_FULL_VERSION6_TRACKER("no cut-functioniality for mp3-recordings available "
                                      ,"die 'Schneide'-Funktion für aufgenommene MP3's ist nicht aktiv"
                                      ,""), // Schneiden von aufgenommenen mp3's      
    TEXT_UPGRADE_FULL_VERSION7_TRACKER("no tv-station (audio-stream) available  "
                                      ,"Audio-Streams von TV-Sendern werden nicht abgespielt"
                                      ,""), // TV Streams                                                                        
    TEXT_UPGRADE_FULL_VERSION8_TRACKER ("Use all features of the full version with an upgrade"
                                       ,"Nutzen Sie alle Features der Vollversion durch ein Upgrade des Players"
                                       ,""),
                                       
    /**
     * Same numbering rule as the _TRACKER set. The "1-4" and "first 4" in VERSION3_RADIO are only
     * text and limit nothing in this enum.
     */
    TEXT_UPGRADE_FULL_VERSION2_RADIO("after 3 days of banner advertising appears"
                                    ,"ab dem 3. Tag erscheint Bannerwerbung"
                                    ,""),
    TEXT_UPGRADE_FULL_VERSION3_RADIO("you can only use stationbutton 1-4"
                                    ,"es können nur die ersten 4 Stationstasten benutzt werden."
                                    ,""),
    TEXT_UPGRADE_FULL_VERSION4_RADIO("no timeshift available while listening to the radio. "
                                    ,"die 'Timeshift'-Funktion beim Radiohören ist nicht aktiv "
                                    ,""), // Zeitversetzungsfeature für Radiohören               
    TEXT_UPGRADE_FULL_VERSION5_RADIO("no cut-functioniality for mp3-recordings available "
                                      ,"die 'Schneide'-Funktion für aufgenommene MP3's ist nicht aktiv "
                                      ,""), // Schneiden von aufgenommenen mp3's    
    TEXT_UPGRADE_FULL_VERSION6_RADIO("no tv-station (audio-stream) available  "
                                      ,"Audio-Streams von TV-Sendern werden nicht abgespielt "
                                      ,""), // TV Streams                                    
    TEXT_UPGRADE_FULL_VERSION7_RADIO("Sleeptimer: auto mp3-save before shutdown is not available "
                                    ,"Sleeptimer: das automatische Abspeichern vor dem Abspeichern ist nicht aktiv "
                                    ,""),
    TEXT_UPGRADE_FULL_VERSION8_RADIO ("Use all features of the full version with an upgrade"
                                      ,"Nutzen Sie alle Features der Vollversion durch ein Upgrade des Players"
                                      ,""),

    /**
     * TEXT_SEARCH, TEXT_ADDFAV, TEXT_SWIPE and the later TEXT_ADDSTATION through TEXT_CUT_MP3 are
     * all built as a question in <b>, a <br/>, an answer, and a closing <br/>. Because each ends
     * with a line break, several of them can be placed one after another with the next question
     * starting on a new line.
     */
    TEXT_SEARCH("<b>How do I find stations? </b><br/>Click on the search-icon <br/>"
                ,"<b>Wie finde ich eine Station? </b><br/>Klicken Sie einfach auf das Lupen-Symbol <br/>"
                ,""),
    
    TEXT_ADDFAV("<b>How do I program station-buttons/favs? </b><br/>directly on the player <br/>"
                ,"<b>Wie programmiere ich Stationstasten/Favoriten? </b><br/>Dies erfolgt bei laufender Sendung <br/>"
                ,""),
    TEXT_SWIPE("<b>Where do I find my favs? </b><br/>Swipe left/right on Homescreen <br/>"
               ,"<b>Wo finde ich meine Favoriten? </b><br/>'Wischen' Sie auf dem Homescreen einfach nach links oder rechts <br/>"
               ,""),

    TEXT_FULL_VERSION("Congratulation, <br/>you are owning apps's full version <br/>"
                     ,"Herzlichen Glückwunsch, <br/>Sie besitzen die Vollversion der App <br/>"
                     ,""),
                         
    TEXT_CARFINDER("Integrate Obvizo's Carfinder <br/>for free. <br/><br/>It easy determs your <br/>last parking position <br/>and shows your remaining <br/>parking time. <br/><br/>"
              ,"Integrieren Sie kostenlos <br/>Obvizo's Carfinder in den  <br/>Player. <br/><br/>Mit wenigen Clicks findet diese App <br/>"
              +"ihr vorher geparktes Auto wieder <br/>und stellt darüberhinaus eine <br/>digitale Parkuhr zur Verfügung. <br/><br/>"
              ,""),                         
                         
    TEXT_BANNER ("","",""),
    TEXT_ADDSTATION ("<b>How do I program a station-button?</b><br/>do a click on the station-button symbol at the station searchlist <br/>"
              ,"<b>Wie programmiere ich die Stationstasten </b><br/>Klicken Sie hierzu in der Sendersuche das Stationstasten-Symbol. <br/>"
              ,""),
                  
    TEXT_BANNERHELP ("<b>How to get rid of ad-banner?</b><br/> After 5 bannerclicks they disappear or just do an ugrade to fullversion <br/>"
              ,"<b>Wie werde ich die Werbebanner los?</b><br/> Nach 5 Banner-Clicks verschwinden die Werbebanner. Oder nehmen Sie einen Upgrade vor und nutzen so alle Vorteile der Vollversion <br/>"
              ,""),
    TEXT_RECORDINGS ("<b>How do I record the current song?</b><br/> Click on the recording button at the player. After that, you find the mp3 in the recording folder<br/>"
              ,"<b>Wie nehme ich die aktuelle Sendung auf?</b><br/> Klicken Sie dazu auf das Plus-Symbol im Player, danach finden Sie die MP3 Datei im Aufnahme-Ordner<br/>"
              ,""),
    TEXT_EDIT_RECORDING ("<b>How do I edit a recorded mp3?</b><br/> Click on the 'edit'-button on the file row <br/>"
              ,"<b>Wie ändere oder lösche ich eine Aufnahme?</b><br/> <br/>"
              ,""),
    TEXT_MISSING_STATION ("<b>My favorite station is missing, what can I do?</b><br/> You can give us a feedback, then we will try to add the station<br/>"
              ,""
              ,""),
    TEXT_SONG_INFORMATION ("<b>How can I get more information of the current station / song?</b><br/> Just click on the song-text at the player<br/>"
              ,"<b>Warum fehlt mein Lieblingssender?</b><br/> Die Senderauswahl ist noch nicht perfekt. Helfen Sie, indem Sie uns ein kurzes Feedback geben. Wir werden dann versuchen, den Sender hinzuzufügen<br/>"
              ,""),
    TEXT_CUT_MP3 ("<b>How to cut my recordings?</b><br/> click on 'cut mp3'. You find this at the 'edit'-menu in the file-list<br/>"
              ,"<b>Wie schneide ich meine Aufnahmen?</b><br/> Klicken Sie auf 'MP3 Schneiden'. Diese Funktion finden Sie jeweils unter dem 'Bearbeiten'Symbol in der MP3-Liste<br/>"
              ,""),
    /**
     * This is the TEXT_CUT_MP3 question as plain text with no markup, for places that show only a
     * caption.
     */
    TEXT_CUT_MP3_EDIT ("Howto cut my recordings","Wie schneide ich meine Aufnahmen?",""),
    TEXT_TVSTREAM ("Attention, audio TV-Stream: <br/>experimental feature, needs a lot of bandwidth and CPU-Power"
, "Achtung Audio TV-Stream: <br/>sehr experimentell, braucht viel Bandbreite und Prozessorleistung"
              ,""),                          
	/**
	 * This is the same message as the body of TEXT_HELP_PUBLISH without its bold heading. The two
	 * are separate strings, so a wording change must be made in both.
	 */
	TEXT_PUBLISH("Publish this track as a tip for 'Simple Run' user ' in your neighborhood <br/>Activation is anonymous and can be reversed in the app."
	                 ,"Veröffentlichen Sie diese Route als Tipp für 'Simple Run' Benutzer in Ihrer Umgebung. <br/>" +
	                  " Die Freischaltung  erfolgt anonym und kann in der App wieder rückgängig gemacht werden. "
	                 ,""),
                         
    TEXT_OPEN_WITH_TRACKER("Please open this link with 'Simple Run'"
	                       ,"Bitte öffnen Sie diese Link mit der App 'Simple Run'","" ),
    
    /**
     * The English intro says 3 steps, which matches the three constants TEXT_TOKEN_HELP_STEP1 to
     * STEP3. Each of those opens with a <b> heading and closes with a line break.
     */
    TEXT_TOKEN_HELP_INTRO("You can synchronize your results across multiple devices in 3 steps <br/>","Sie können Ihre Ergebnisse über mehrere Geräte synchronisieren. "
                         +"Führen Sie dazu die folgenden Schritte durch  <br/>","" ),
    TEXT_TOKEN_HELP_STEP1("<b>Step 1: Create a synchronization key </b><br/>This key " +
    		           "has a fixed validity period and can be exchanged between different devices <br/>."
    		            ,"<b>Schritt 1: Erstellen Synchronisations-Schlüssel</b> <br/>Dieser Schlüssel besitzt einen festgelegten Gültigkeitszeitraum und" +
    		            " kann zwischen verschiedenen Geräten ausgetauscht werden.<br/>",""),
    TEXT_TOKEN_HELP_STEP2("<b>Step 2: Key exchange </b><br/> The key you created in step 1 will now be found on the synchronization overview. "+
    		           "With click on the key, you can send it via email,WhatsApp, etc. You can stop any synchronisation by simply deleting a key.  <br/>"
    		            ,"<b>Schritt 2: Schlüsselversand</b><br/> Der in Schritt 1 erstellte Schlüssel findet sich jetzt in der Synchronisations-Übersicht. " + 
    		             "Mit Click auf den Schlüssel können Sie diesen jetzt an den Synchronisationspartner via Mail, WhatsApp, etc. verschicken. " +
    		             "Der Schlüssel kann jederzeit von Ihnen gelöscht werden, damit endet sofort jede weitere Synchronisation <br/> "
    		             ,""),
    TEXT_TOKEN_HELP_STEP3("<b>Step 3: accept key on target </b> <br/>On the target device, you can now simply open the message and click" + 
                          " on the link. Make sure, that the app is installed on the target device. <br/>"
                           ,"<b>Schritt 3: Schlüssel akzeptieren</b><br/> Auf dem Zielgerät können Sie jetzt einfach die Nachricht öffnen " +
                            "und auf den Link klicken. Damit das Ganze klappt, muß die App natürlich  auf dem Zielgerät installiert sein. </br>" + 
                            "Nach der Bestätigung werden beide Geräte synchronisiert, bis einer der Schlüssel gelöscht wird oder die Gültigkeit endet <br/> "
                            ,""),
    
    /**
     * From here down to MESSAGE_SWIPE_VIEW, every message with text is plain wording without HTML
     * tags, so these messages can be shown in a view that does not render markup.
     */
    MESSAGE_PLEASE_WAIT("please wait","bitte warten",""),
    MESSAGE_MOVEUP("move up","nach oben",""),
    MESSAGE_MOVEDOWN("move down","nach unten",""),
    MESSAGE_REMOVE_FROM_SDCARD("remove from SDCARD","Löschen von der SDCARD",""),
    MESSAGE_RENAME_FILE("rename file","Datei umbenennen",""),
    MESSAGE_RENAME_FOLDER("rename folder","Ordner umbenennen",""),    
    MESSAGE_FILL_TITLE_FIELD("Please fill title","Bitte Titel angeben",""),
    MESSAGE_FILL_EMAIL_FIELD("Please fill e-mail address","Bitte E-Mail angeben",""),
    MESSAGE_FILL_URL_FIELD("Please fill url","Bitte Url angeben",""),    
    MESSAGE_FILL_FEEDBACK_FIELD("Please fill feedback-text","Bitte Feedback-Text angeben",""),
    MESSAGE_FILL_DIRECTORY_FIELD("Please choose directory","Bitte Verzeichnis auswählen",""),
    MESSAGE_FILE_SAVED("file has been saved","Datei wurde gespeichert",""),
    /**
     * The trailing spaces in this and the two following texts, in both columns, keep any text
     * appended directly after them separated. For example, "Add to playlist " followed by a name
     * reads as two words.
     */
    MESSAGE_ADD_TO_PLAYLIST("Add to playlist ","Zur Playlist hinzufügen ",""),
    MESSAGE_ADD_TO_FAVORITS("Add to favorits ","Zu Favoriten hinzugefügt ",""),
    MESSAGE_ADD_TO_QUICKLIST("Add to quicklist ","Zur Quicklist hinzufügen ",""),
    MESSAGE_ACTIVATE_TIMER("Activate sleep timer","Sleep Timer aktivieren ",""),
    MESSAGE_ACTIVATE_TIMER_SAVE("Timer incl. autosave before shutdown","Timer incl. automatischen Speichern vor Abschalten ",""),
    MESSAGE_ADD_FAVORIT_FOLDER("Add to favorits ...","Zu Favoriten hinzufügen ...",""),
    MESSAGE_NEW_FAVORIT_FOLDER("Create new favorit folder ...","Anlegen Favoriten-Ordner...",""),
    MESSAGE_NEW("New ...","Neu ...",""),
    MESSAGE_NAME_FAVORIT_FOLDER("Folder name","Ordnername",""),
    MESSAGE_REFRESH_LOCAL_MEDIA("","",""),
    MESSAGE_ADD_RADIOFOLDER("Add folder","Ordner anlegen",""),
    MESSAGE_NEW_RADIOFOLDER("new folder","neuer Ordner",""),
    MESSAGE_REFRESH_LOCAL_MEDIA_FINISHED("","",""),
    MESSAGE_REFRESH_FM("","",""),
    MESSAGE_UPDATE_FM("","",""),
    MESSAGE_ANTROPIASERVER_EMAIL("","",""),
    MESSAGE_OBVIZO_FEEDBACK("","",""),
    MESSAGE_ENTRY_REMOVED("Entry has been removed","Eintrag wurde gelöscht",""),
    MESSAGE_PLAYLIST_REMOVED_ENTRIES_SELECTED("Selected entries have been removed","Ausgewählten Einträge wurde gelöscht",""),
    MESSAGE_PLAYLIST_REMOVED_ENTRIES_ALL("","",""),
    MESSAGE_TO_PLAYLIST_ADDED("","",""),
    MESSAGE_TO_PLAYLIST_ADDED_ENTRIES("","",""),
    MESSAGE_TO_PLAYLIST_MOVED_ENTRIES("","",""),
    MESSAGE_TO_QUICKLIST_ADDED("","",""),
    MESSAGE_TO_QUICKLIST_ADDED_ENTRIES("","",""),
    MESSAGE_ALWAYS_SHOW_ON("Always show on  ","Immer anzeigen bei ",""),
    MESSAGE_SELECT_ENTRIES("Please select some entries from the list","Bitte wählen Sie Einträge aus der Liste aus",""),
    MESSAGE_OBVIZO_RESET("","",""),
    MESSAGE_SPEAK_NOW("Speak now","Bitte sprechen Sie jetzt",""),
    MESSAGE_PLAYER_STOPPED_UNEXPECTED("","",""),
    MESSAGE_STOP_PLAYER("stopping player","Stoppe Player ...",""),
    MESSAGE_BAD_STREAM_1("","",""),
    MESSAGE_BAD_STREAM_2("","",""),
    MESSAGE_EDIT_DELETE("you can edit / delete by an entry-'long-click' ","Löschen/Bearbeiten geht via 'Long-Click' ",""),
    MESSAGE_HELP("","",""),
    /**
     * Both columns contain the same literal xxx. Nothing in this enum replaces it, so the getters
     * return the text with xxx exactly as written.
     */
    MESSAGE_BANNER_LEFT("xxx Clicks left - only 1 click per hour counts ...","noch xxx Clicks übrig  - nur 1 Click pro Stunde zählt ...",""),
    /**
     * This only words an error. Comparing a cut start against a cut end is not done anywhere in
     * this enum.
     */
    MESSAGE_CUT_ERROR("Error: cut-end before cut-start","Fehler: die Cut-Endezeit liegt vor der Startzeit",""),
    MESSAGE_NO_RESULT("no result","Kein Ergebnis",""),
    MESSAGE_ENABLE_GPS("Your GPS seems to be disabled, do you want to enable it?","Die GPS-Unterstützung ist deaktiviert, möchten Sie GPS aktiveren?",""),
    MESSAGE_SYNCHRONIZE_OVER_DEVICES("Synchronize your training results with other users or devices","Synchronisieren Sie Ihre Trainingsergebnisse mit anderen Nutzern oder Geräten",""),
    MESSAGE_TRACKS("favorite tracks of 'Simple Run' users from around","Tipp's von 'Simple Run'-Usern aus der Umgebung",""),
    MESSAGE_SHOP_NAVIGATOR("the shopping list with navigation assistance through the supermarket ","die Einkaufsliste mit Routenplaner durch den Supermarkt",""),
    MESSAGE_SIMPLERADIO("internet-radio-player with mp3 recording","der Internet-Radio-Player mit Recording Funktionalität",""),
    MESSAGE_SIMPLERUN("a useful run and cycling helper with integrated Internet radio","der praktische Lauf- und Radfahr-Trainer mit integriertem Internet-Radio",""),
    MESSAGE_SWIPE_VIEW("Swipe left/right to change view","'Wischen' Sie nach rechts oder links um die Ansicht zu ändern",""),
    
    
    /* Hints */
    HINT_FM_SEARCHTEXT("station / genre","Station / Genre",""),
    /**
     * This extends the HINT_FM_SEARCHTEXT wording station / genre with a third term, file, in both
     * columns.
     */
    HINT_MEDIA_SEARCHTEXT("station / genre / file","Station / Genre / Datei",""),
    HINT_MEDIA_EMPTYLIST("no stored recordings found","keine gespeicherten Aufnahmen vorhanden",""),
    HINT_STATION_EMPTYLIST("no entry found","keine Station gefunden","") ,
    /**
     * Only the German hint adds an example title in parentheses; the English hint is the bare
     * label.
     */
    HINT_PUBLISH_TITLE("track title","Titel (Bsp. Runde um die Außenalster)",""),
    /**
     * The semicolon after this constant ends the constant list. Everything declared after it is an
     * ordinary member of the enum, not another constant.
     */
    HINT_PUBLISH_DESCRIPTION("description","Beschreibung","");
                     
    /**
     * These fields are not final, which lets the setters below replace them after construction.
     * Each constant has its own three fields, so changing one constant's text leaves all the
     * others unchanged.
     */
    private String deutsch;
    private String englisch;
    private String koreanisch;
    
    /**
     * Enum constructors are implicitly private and run once per constant while the class
     * initializes. The parameters are all String, so a constant written with German first would
     * compile and quietly swap the columns; the order is English, German, Korean. The fields are
     * assigned by parameter name, so the order of the three assignments has no effect.
     */
    T(String englisch,String deutsch,String koreanisch){
    	this.deutsch=deutsch;
    	this.englisch=englisch;
    	this.koreanisch=koreanisch;
    }
    /**
     * Returns the second constructor argument unless setDeutsch has replaced it since. For
     * example, LANGUAGE.getDeutsch() gives Sprache.
     */
    public String getDeutsch() {
		return deutsch;
	}
	/**
	 * Stores the value without any check, so passing null makes later getDeutsch calls return
	 * null. The change applies to this constant for the whole program because each constant exists
	 * once per class loader. The field is neither final nor volatile, so a write made on one
	 * thread is guaranteed to be seen on another only through a happens-before edge such as shared
	 * synchronization.
	 */
	public void setDeutsch(String deutsch) {
		this.deutsch = deutsch;
	}
	/**
	 * Returns the first constructor argument unless setEnglisch has replaced it since. For
	 * example, LANGUAGE.getEnglisch() gives Language, and LANG_GERMAN.getEnglisch() gives German.
	 */
	public String getEnglisch() {
		return englisch;
	}
	/**
	 * Follows the same rules as setDeutsch: no null check, a program-wide effect on this one
	 * constant, and no visibility guarantee across threads without synchronization.
	 */
	public void setEnglisch(String englisch) {
		this.englisch = englisch;
	}
	/**
	 * Returns the third constructor argument unless setKoreanisch has replaced it since.
	 */
	public String getKoreanisch() {
		return koreanisch;
	}
	/**
	 * Follows the same rules as setDeutsch; the new value replaces the third column for this
	 * constant only.
	 */
	public void setKoreanisch(String koreanisch) {
		this.koreanisch = koreanisch;
	}


}
