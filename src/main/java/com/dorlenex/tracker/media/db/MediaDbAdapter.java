/*
 * Keeps a SQLite index of local media files for each configured folder, and answers search queries
 * against that index and against the station and playlist tables. Scanning a folder writes every
 * matching file into the staging table mediafolder_import inside one transaction. It then copies
 * known keywords onto the staged rows and swaps the folder's rows in mediafolder for the staged
 * ones in a second transaction. Renaming or deleting a file changes the file on disk and every row
 * that refers to its url, in mediafolder, playlistentry and playhistory, together. Search methods
 * build LIKE queries over the searchtext and searchletter columns. Where rows from several tables
 * are merged with UNION ALL, each row's term starts with one prefix letter so the caller can tell
 * the row kinds apart.
 */
package com.dorlenex.tracker.media.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obvizo.library.i18n.T;
import com.obvizo.library.i18n.Texte;
import com.dorlenex.tracker.fm.db.FmPlaylistDbAdapter;
import com.dorlenex.tracker.fm.entities.StreamFormat;
import com.dorlenex.tracker.helper.FileListing;
import com.dorlenex.tracker.media.entities.Folder;
import com.dorlenex.tracker.media.entities.Media;
import com.dorlenex.tracker.media.entities.MediaEntryView;
import com.dorlenex.tracker.media.entities.RadioRecordingFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Adds media scanning, renaming, deleting and searching to FolderDbAdapter. Every method works on
 * the inherited sqliteDb handle, so an instance must be opened first, as getInstance does, before
 * any other call. The Context used for the other adapters is likewise the inherited context field.
 */
public class MediaDbAdapter extends FolderDbAdapter {
	// ===========================================================
		// Static Methodes
		// ===========================================================

		
		public static MediaDbAdapter getInstance(Context context){
			// Each call builds and opens a new adapter, so two callers get two separate objects,
			// not a shared instance.
			MediaDbAdapter db = new MediaDbAdapter();
			// open must run before the adapter is returned, because every query method uses
			// sqliteDb straight away without checking it.
			db.open(context);
			return db;
		}

		    /****************************************************************************
		     * Media
		     ****************************************************************************/

		    public void updateLocalMedia(Folder folder, Texte t) {
		        // Folders with an id of zero or less have no rows to replace, so they are skipped
		        // entirely. In that case neither table is touched and the staging table keeps
		        // whatever it held before.
		        if(folder.getId() > 0){
					// The final INSERT ... SELECT copies a keywords column into mediafolder, so
					// the column must exist before this scan reaches that step.
					checkMediafolderKeywords();
		            // The staging table is shared by all folders. Emptying it here ensures it
		            // holds only the files of this scan, which the final copy then writes under
		            // this folder's id.
		            String sql = "delete from mediafolder_import ";
		            sqliteDb.execSQL(sql);

		            File startFile = new File(folder.getDirectory());

		            ArrayList<Media> mediaList = new ArrayList<Media>();

		            // fileList starts as an empty list so that the one-level branch below can
		            // append to it. If the recursive listing throws FileNotFoundException, the
		            // list stays empty, and the later delete-then-copy step then leaves the folder
		            // with no rows in mediafolder.
		            List<File> fileList = new ArrayList<File>();

		            // The folder whose name equals RadioRecordingFolder.getNameInDb() is read only
		            // one level deep. Every other folder is walked recursively through
		            // FileListing.getFileListing.
		            if(!folder.getName().equals(RadioRecordingFolder.getNameInDb())){
		                try{
		                    fileList = FileListing.getFileListing(startFile);
		                }catch (FileNotFoundException e){
		                    e.printStackTrace();
		                }
		            }
		            else{
		                try {
		                    // File.list returns null when the directory can't be read or isn't a
		                    // directory. The resulting exception on fileArray.length is caught
		                    // below, so fileList stays empty in that case.
		                    String[] fileArray = startFile.list();

		                    for(int i = 0; i < fileArray.length;i++){
		                        // Each child path is built by joining the folder directory and the
		                        // child name with "/". This matches how the path substring is cut
		                        // further down.
		                        File file = new File(folder.getDirectory()+"/"+fileArray[i]);
		                        // Subdirectories of the recording folder are not descended into;
		                        // only the plain files directly inside it are collected.
		                        if(!file.isDirectory()){
		                            fileList.add(file);
		                        }
		                    }
		                } catch (Exception e) {
		                    Log.e("error","Fehler",e);
		                }
		            }


		            // Only the recursive listing can set fileList to something else, so this check
		            // covers a null result from FileListing. The one-level branch always leaves a
		            // list here.
		            if(fileList != null){

		                // All staging inserts run inside one transaction. They are committed
		                // together at setTransactionSuccessful and endTransaction below, rather
		                // than one by one.
		                sqliteDb.beginTransaction();
		                for(File file : fileList){
		                    // nur relevanten Medien behalten
		                    String filename = file.getName().toLowerCase();


		                    // Entries that are directories are never indexed, whichever listing
		                    // branch produced them.
		                    if(!file.isDirectory()){

		                        // A file is indexed only if its lowercased name ends with one of
		                        // these suffixes. The test is a plain endsWith, so "track.flac"
		                        // matches ".flac" and "notes.txt" matches nothing and is skipped.
		                        // Order within the chain doesn't matter, since the first true test
		                        // ends the evaluation.
		                        if(    filename.endsWith(".m4b")
		                                || filename.endsWith(".3g2")
		                                || filename.endsWith(".3g2")
		                                || filename.endsWith(".3gp")
		                                || filename.endsWith(".3gp2")
		                                || filename.endsWith(".3gpp")
		                                || filename.endsWith(".3mm")
		                                || filename.endsWith(".60d")
		                                || filename.endsWith(".aep")
		                                || filename.endsWith(".ajp")
		                                || filename.endsWith(".amv")
		                                || filename.endsWith(".amx")
		                                || filename.endsWith(".arf")
		                                || filename.endsWith(".asf")
		                                || filename.endsWith(".asx")
		                                || filename.endsWith(".divx")
		                                || filename.endsWith(".dmb")
		                                || filename.endsWith(".dpg")
		                                || filename.endsWith(".dsy")
		                                || filename.endsWith(".dv")
		                                || filename.endsWith(".dvr-ms")
		                                || filename.endsWith(".dvx")
		                                || filename.endsWith(".dxr")
		                                || filename.endsWith(".evo")
		                                || filename.endsWith(".eye")
		                                || filename.endsWith(".f4v")
		                                || filename.endsWith(".fbr")
		                                || filename.endsWith(".fbz")
		                                || filename.endsWith(".fcp")
		                                || filename.endsWith(".flc")
		                                || filename.endsWith(".flh")
		                                || filename.endsWith(".fli")
		                                || filename.endsWith(".flv")
		                                || filename.endsWith(".flx")
		                                || filename.endsWith(".gl")
		                                || filename.endsWith(".grasp")
		                                || filename.endsWith(".gvi")
		                                || filename.endsWith(".gvp")
		                                || filename.endsWith(".hkm")
		                                || filename.endsWith(".ifo")
		                                || filename.endsWith(".imovieproj")
		                                || filename.endsWith(".imovieproject")
		                                || filename.endsWith(".ivf")
		                                || filename.endsWith(".ivr")
		                                || filename.endsWith(".ivs")
		                                || filename.endsWith(".izz")
		                                || filename.endsWith(".izzy")
		                                || filename.endsWith(".lsf")
		                                || filename.endsWith(".lsx")
		                                || filename.endsWith(".m1pg")
		                                || filename.endsWith(".m1v")
		                                || filename.endsWith(".m21")
		                                || filename.endsWith(".m21")
		                                || filename.endsWith(".m2a")
		                                || filename.endsWith(".m2t")
		                                || filename.endsWith(".m2ts")
		                                || filename.endsWith(".m2v")
		                                || filename.endsWith(".m4e")
		                                || filename.endsWith(".m4u")
		                                || filename.endsWith(".m4v")
		                                || filename.endsWith(".meta")
		                                || filename.endsWith(".mgv")
		                                || filename.endsWith(".mj2")
		                                || filename.endsWith(".mjp")
		                                || filename.endsWith(".mjpg")
		                                || filename.endsWith(".mkv")
		                                || filename.endsWith(".mnv")
		                                || filename.endsWith(".mod")
		                                || filename.endsWith(".modd")
		                                || filename.endsWith(".moov")
		                                || filename.endsWith(".mov")
		                                || filename.endsWith(".movie")
		                                || filename.endsWith(".mp21")
		                                || filename.endsWith(".mp21")
		                                || filename.endsWith(".mp2v")
		                                || filename.endsWith(".mp4")
		                                || filename.endsWith(".mp4v")
		                                || filename.endsWith(".mpe")
		                                || filename.endsWith(".mpeg")
		                                || filename.endsWith(".mpg")
		                                || filename.endsWith(".mpg2")
		                                || filename.endsWith(".mpv2")
		                                || filename.endsWith(".mqv")
		                                || filename.endsWith(".msdvd")
		                                || filename.endsWith(".msh")
		                                || filename.endsWith(".mswmm")
		                                || filename.endsWith(".mts")
		                                || filename.endsWith(".mtv")
		                                || filename.endsWith(".mvb")
		                                || filename.endsWith(".mvc")
		                                || filename.endsWith(".mvd")
		                                || filename.endsWith(".nsv")
		                                || filename.endsWith(".nvc")
		                                || filename.endsWith(".ogm")
		                                || filename.endsWith(".ogv")
		                                || filename.endsWith(".par")
		                                || filename.endsWith(".pds")
		                                || filename.endsWith(".piv")
		                                || filename.endsWith(".playlist")
		                                || filename.endsWith(".pmf")
		                                || filename.endsWith(".prel")
		                                || filename.endsWith(".pro")
		                                || filename.endsWith(".prproj")
		                                || filename.endsWith(".pva")
		                                || filename.endsWith(".pxv")
		                                || filename.endsWith(".qt")
		                                || filename.endsWith(".qtch")
		                                || filename.endsWith(".qtl")
		                                || filename.endsWith(".qtz")
		                                || filename.endsWith(".rcproject")
		                                || filename.endsWith(".rdb")
		                                || filename.endsWith(".rec")
		                                || filename.endsWith(".rm")
		                                || filename.endsWith(".rmvb")
		                                || filename.endsWith(".roq")
		                                || filename.endsWith(".rp")
		                                || filename.endsWith(".rts")
		                                || filename.endsWith(".rts")
		                                || filename.endsWith(".rum")
		                                || filename.endsWith(".rv")
		                                || filename.endsWith(".sbk")
		                                || filename.endsWith(".sbt")
		                                || filename.endsWith(".scm")
		                                || filename.endsWith(".scm")
		                                || filename.endsWith(".scn")
		                                || filename.endsWith(".sfvidcap")
		                                || filename.endsWith(".smi")
		                                || filename.endsWith(".smil")
		                                || filename.endsWith(".smk")
		                                || filename.endsWith(".smv")
		                                || filename.endsWith(".spl")
		                                || filename.endsWith(".srt")
		                                || filename.endsWith(".ssm")
		                                || filename.endsWith(".str")
		                                || filename.endsWith(".stx")
		                                || filename.endsWith(".svi")
		                                || filename.endsWith(".swf")
		                                || filename.endsWith(".swi")
		                                || filename.endsWith(".swt")
		                                || filename.endsWith(".tda3mt")
		                                || filename.endsWith(".tivo")
		                                || filename.endsWith(".tod")
		                                || filename.endsWith(".tp")
		                                || filename.endsWith(".tpr")
		                                || filename.endsWith(".trp")
		                                || filename.endsWith(".ts")
		                                || filename.endsWith(".vc1")
		                                || filename.endsWith(".vdo")
		                                || filename.endsWith(".veg")
		                                || filename.endsWith(".vem")
		                                || filename.endsWith(".vf")
		                                || filename.endsWith(".vfw")
		                                || filename.endsWith(".vgz")
		                                || filename.endsWith(".vid")
		                                || filename.endsWith(".viewlet")
		                                || filename.endsWith(".viv")
		                                || filename.endsWith(".vivo")
		                                || filename.endsWith(".vlab")
		                                || filename.endsWith(".vob")
		                                || filename.endsWith(".vp6")
		                                || filename.endsWith(".vp7")
		                                || filename.endsWith(".vro")
		                                || filename.endsWith(".w32")
		                                || filename.endsWith(".wcp")
		                                || filename.endsWith(".wm")
		                                || filename.endsWith(".wmd")
		                                || filename.endsWith(".wmmp")
		                                || filename.endsWith(".wmv")
		                                || filename.endsWith(".wmx")
		                                || filename.endsWith(".wvx")
		                                || filename.endsWith(".xvid")
		                                || filename.endsWith(".yuv")
		                                || filename.endsWith(".zm1")
		                                || filename.endsWith(".zm2")
		                                || filename.endsWith(".zm3")
		                                || filename.endsWith(".zmv")
		                                || filename.endsWith(".3g2")
		                                || filename.endsWith(".4mp")
		                                || filename.endsWith(".669")
		                                || filename.endsWith(".6cm")
		                                || filename.endsWith(".8cm")
		                                || filename.endsWith(".8med")
		                                || filename.endsWith(".8svx")
		                                || filename.endsWith(".a2m")
		                                || filename.endsWith(".aa")
		                                || filename.endsWith(".aa3")
		                                || filename.endsWith(".aac")
		                                || filename.endsWith(".aax")
		                                || filename.endsWith(".abc")
		                                || filename.endsWith(".abm")
		                                || filename.endsWith(".ac3")
		                                || filename.endsWith(".acd")
		                                || filename.endsWith(".act")
		                                || filename.endsWith(".adg")
		                                || filename.endsWith(".ahx")
		                                || filename.endsWith(".aif")
		                                || filename.endsWith(".aifc")
		                                || filename.endsWith(".aiff")
		                                || filename.endsWith(".ais")
		                                || filename.endsWith(".akp")
		                                || filename.endsWith(".al")
		                                || filename.endsWith(".alaw")
		                                || filename.endsWith(".all")
		                                || filename.endsWith(".amf")
		                                || filename.endsWith(".amr")
		                                || filename.endsWith(".ams")
		                                || filename.endsWith(".ams")
		                                || filename.endsWith(".aob")
		                                || filename.endsWith(".ape")
		                                || filename.endsWith(".ase")
		                                || filename.endsWith(".atrac")
		                                || filename.endsWith(".au")
		                                || filename.endsWith(".aud")
		                                || filename.endsWith(".aup")
		                                || filename.endsWith(".avr")
		                                || filename.endsWith(".awb")
		                                || filename.endsWith(".band")
		                                || filename.endsWith(".bap")
		                                || filename.endsWith(".bdd")
		                                || filename.endsWith(".box")
		                                || filename.endsWith(".bun")
		                                || filename.endsWith(".bwf")
		                                || filename.endsWith(".c01")
		                                || filename.endsWith(".caf")
		                                || filename.endsWith(".cda")
		                                || filename.endsWith(".cdr")
		                                || filename.endsWith(".cel")
		                                || filename.endsWith(".cidb")
		                                || filename.endsWith(".cmf")
		                                || filename.endsWith(".copy")
		                                || filename.endsWith(".cpr")
		                                || filename.endsWith(".csh")
		                                || filename.endsWith(".cwp")
		                                || filename.endsWith(".d00")
		                                || filename.endsWith(".d01")
		                                || filename.endsWith(".dcf")
		                                || filename.endsWith(".dcm")
		                                || filename.endsWith(".dct")
		                                || filename.endsWith(".dewf")
		                                || filename.endsWith(".df2")
		                                || filename.endsWith(".dfc")
		                                || filename.endsWith(".dig")
		                                || filename.endsWith(".dig")
		                                || filename.endsWith(".dls")
		                                || filename.endsWith(".dm")
		                                || filename.endsWith(".dmf")
		                                || filename.endsWith(".dsf")
		                                || filename.endsWith(".dsm")
		                                || filename.endsWith(".dsp")
		                                || filename.endsWith(".dss")
		                                || filename.endsWith(".dtm")
		                                || filename.endsWith(".dts")
		                                || filename.endsWith(".dvf")
		                                || filename.endsWith(".dwd")
		                                || filename.endsWith(".ear")
		                                || filename.endsWith(".efa")
		                                || filename.endsWith(".efe")
		                                || filename.endsWith(".efk")
		                                || filename.endsWith(".efq")
		                                || filename.endsWith(".efs")
		                                || filename.endsWith(".efv")
		                                || filename.endsWith(".emd")
		                                || filename.endsWith(".esps")
		                                || filename.endsWith(".f2r")
		                                || filename.endsWith(".f32")
		                                || filename.endsWith(".f3r")
		                                || filename.endsWith(".f64")
		                                || filename.endsWith(".far")
		                                || filename.endsWith(".fff")
		                                || filename.endsWith(".flac")
		                                || filename.endsWith(".flp")
		                                || filename.endsWith(".fls")
		                                || filename.endsWith(".fsm")
		                                || filename.endsWith(".fzb")
		                                || filename.endsWith(".fzf")
		                                || filename.endsWith(".fzv")
		                                || filename.endsWith(".g721")
		                                || filename.endsWith(".g723")
		                                || filename.endsWith(".g726")
		                                || filename.endsWith(".gig")
		                                || filename.endsWith(".gp5")
		                                || filename.endsWith(".gpk")
		                                || filename.endsWith(".gsm")
		                                || filename.endsWith(".gsm")
		                                || filename.endsWith(".ics")
		                                || filename.endsWith(".iff")
		                                || filename.endsWith(".ins")
		                                || filename.endsWith(".ins")
		                                || filename.endsWith(".it")
		                                || filename.endsWith(".iti")
		                                || filename.endsWith(".its")
		                                || filename.endsWith(".jam")
		                                || filename.endsWith(".k25")
		                                || filename.endsWith(".k26")
		                                || filename.endsWith(".kar")
		                                || filename.endsWith(".kin")
		                                || filename.endsWith(".kmp")
		                                || filename.endsWith(".koz")
		                                || filename.endsWith(".koz")
		                                || filename.endsWith(".krz")
		                                || filename.endsWith(".ksc")
		                                || filename.endsWith(".ksf")
		                                || filename.endsWith(".ktp")
		                                || filename.endsWith(".l")
		                                || filename.endsWith(".la")
		                                || filename.endsWith(".lqt")
		                                || filename.endsWith(".lso")
		                                || filename.endsWith(".lvp")
		                                || filename.endsWith(".lwv")
		                                || filename.endsWith(".m1a")
		                                || filename.endsWith(".m3u")
		                                || filename.endsWith(".m4a")
		                                || filename.endsWith(".m4b")
		                                || filename.endsWith(".m4p")
		                                || filename.endsWith(".m4r")
		                                || filename.endsWith(".ma1")
		                                || filename.endsWith(".mdl")
		                                || filename.endsWith(".med")
		                                || filename.endsWith(".mgv")
		                                || filename.endsWith(".mid")
		                                || filename.endsWith(".midi")
		                                || filename.endsWith(".miniusf")
		                                || filename.endsWith(".mka")
		                                || filename.endsWith(".mmf")
		                                || filename.endsWith(".mo3")
		                                || filename.endsWith(".mod")
		                                || filename.endsWith(".mp1")
		                                || filename.endsWith(".mp2")
		                                || filename.endsWith(".mp3")
		                                || filename.endsWith(".mpa")
		                                || filename.endsWith(".mpc")
		                                || filename.endsWith(".mpd")
		                                || filename.endsWith(".mpga")
		                                || filename.endsWith(".mpu")
		                                || filename.endsWith(".mp_")
		                                || filename.endsWith(".msv")
		                                || filename.endsWith(".mt2")
		                                || filename.endsWith(".mte")
		                                || filename.endsWith(".mti")
		                                || filename.endsWith(".mtm")
		                                || filename.endsWith(".mtp")
		                                || filename.endsWith(".mts")
		                                || filename.endsWith(".mus")
		                                || filename.endsWith(".mws")
		                                || filename.endsWith(".mzp")
		                                || filename.endsWith(".nap")
		                                || filename.endsWith(".nki")
		                                || filename.endsWith(".nrt")
		                                || filename.endsWith(".nsa")
		                                || filename.endsWith(".nsf")
		                                || filename.endsWith(".nst")
		                                || filename.endsWith(".ntn")
		                                || filename.endsWith(".nwc")
		                                || filename.endsWith(".odm")
		                                || filename.endsWith(".oga")
		                                || filename.endsWith(".ogg")
		                                || filename.endsWith(".okt")
		                                || filename.endsWith(".oma")
		                                || filename.endsWith(".omf")
		                                || filename.endsWith(".omg")
		                                || filename.endsWith(".omx")
		                                || filename.endsWith(".ots")
		                                || filename.endsWith(".ove")
		                                || filename.endsWith(".pac")
		                                || filename.endsWith(".pat")
		                                || filename.endsWith(".pbf")
		                                || filename.endsWith(".pca")
		                                || filename.endsWith(".pcg")
		                                || filename.endsWith(".pcm")
		                                || filename.endsWith(".peak")
		                                || filename.endsWith(".phy")
		                                || filename.endsWith(".pk")
		                                || filename.endsWith(".pla")
		                                || filename.endsWith(".pls")
		                                || filename.endsWith(".pna")
		                                || filename.endsWith(".prg")
		                                || filename.endsWith(".prg")
		                                || filename.endsWith(".psf")
		                                || filename.endsWith(".psm")
		                                || filename.endsWith(".ptf")
		                                || filename.endsWith(".ptm")
		                                || filename.endsWith(".pts")
		                                || filename.endsWith(".pvc")
		                                || filename.endsWith(".qcp")
		                                || filename.endsWith(".r")
		                                || filename.endsWith(".r1m")
		                                || filename.endsWith(".ra")
		                                || filename.endsWith(".ram")
		                                || filename.endsWith(".raw")
		                                || filename.endsWith(".rbs")
		                                || filename.endsWith(".rex")
		                                || filename.endsWith(".rfl")
		                                || filename.endsWith(".rmf")
		                                || filename.endsWith(".rmi")
		                                || filename.endsWith(".rmj")
		                                || filename.endsWith(".rmm")
		                                || filename.endsWith(".rmx")
		                                || filename.endsWith(".rng")
		                                || filename.endsWith(".rns")
		                                || filename.endsWith(".rol")
		                                || filename.endsWith(".rsn")
		                                || filename.endsWith(".rso")
		                                || filename.endsWith(".rti")
		                                || filename.endsWith(".rtm")
		                                || filename.endsWith(".rts")
		                                || filename.endsWith(".s3i")
		                                || filename.endsWith(".s3m")
		                                || filename.endsWith(".saf")
		                                || filename.endsWith(".sam")
		                                || filename.endsWith(".sb")
		                                || filename.endsWith(".sbi")
		                                || filename.endsWith(".sbk")
		                                || filename.endsWith(".sc2")
		                                || filename.endsWith(".sd")
		                                || filename.endsWith(".sd")
		                                || filename.endsWith(".sd2")
		                                || filename.endsWith(".sds")
		                                || filename.endsWith(".sdx")
		                                || filename.endsWith(".ses")
		                                || filename.endsWith(".sf")
		                                || filename.endsWith(".sf2")
		                                || filename.endsWith(".sfk")
		                                || filename.endsWith(".sfl")
		                                || filename.endsWith(".shn")
		                                || filename.endsWith(".sib")
		                                || filename.endsWith(".sid")
		                                || filename.endsWith(".sid")
		                                || filename.endsWith(".smf")
		                                || filename.endsWith(".smp")
		                                || filename.endsWith(".snd")
		                                || filename.endsWith(".snd")
		                                || filename.endsWith(".snd")
		                                || filename.endsWith(".sng")
		                                || filename.endsWith(".sou")
		                                || filename.endsWith(".sppack")
		                                || filename.endsWith(".sprg")
		                                || filename.endsWith(".sseq")
		                                || filename.endsWith(".ssnd")
		                                || filename.endsWith(".stm")
		                                || filename.endsWith(".stx")
		                                || filename.endsWith(".sty")
		                                || filename.endsWith(".svx")
		                                || filename.endsWith(".sw")
		                                || filename.endsWith(".swa")
		                                || filename.endsWith(".syh")
		                                || filename.endsWith(".syw")
		                                || filename.endsWith(".syx")
		                                || filename.endsWith(".td0")
		                                || filename.endsWith(".tfmx")
		                                || filename.endsWith(".thx")
		                                || filename.endsWith(".toc")
		                                || filename.endsWith(".tsp")
		                                || filename.endsWith(".txw")
		                                || filename.endsWith(".u")
		                                || filename.endsWith(".ub")
		                                || filename.endsWith(".ulaw")
		                                || filename.endsWith(".ult")
		                                || filename.endsWith(".ulw")
		                                || filename.endsWith(".uni")
		                                || filename.endsWith(".usf")
		                                || filename.endsWith(".usflib")
		                                || filename.endsWith(".uw")
		                                || filename.endsWith(".uwf")
		                                || filename.endsWith(".vag")
		                                || filename.endsWith(".val")
		                                || filename.endsWith(".vc3")
		                                || filename.endsWith(".vmd")
		                                || filename.endsWith(".vmf")
		                                || filename.endsWith(".vmf")
		                                || filename.endsWith(".voc")
		                                || filename.endsWith(".voi")
		                                || filename.endsWith(".vox")
		                                || filename.endsWith(".vpl")
		                                || filename.endsWith(".vqf")
		                                || filename.endsWith(".vrf")
		                                || filename.endsWith(".vyf")
		                                || filename.endsWith(".w01")
		                                || filename.endsWith(".wav")
		                                || filename.endsWith(".wave")
		                                || filename.endsWith(".wax")
		                                || filename.endsWith(".wfb")
		                                || filename.endsWith(".wfd")
		                                || filename.endsWith(".wfp")
		                                || filename.endsWith(".wma")
		                                || filename.endsWith(".wow")
		                                || filename.endsWith(".wpk")
		                                || filename.endsWith(".wproj")
		                                || filename.endsWith(".wrk")
		                                || filename.endsWith(".wus")
		                                || filename.endsWith(".wut")
		                                || filename.endsWith(".wv")
		                                || filename.endsWith(".wvc")
		                                || filename.endsWith(".wwu")
		                                || filename.endsWith(".xfs")
		                                || filename.endsWith(".xi")
		                                || filename.endsWith(".xm")
		                                || filename.endsWith(".xmf")
		                                || filename.endsWith(".xmi")
		                                || filename.endsWith(".xp")
		                                || filename.endsWith(".xrns")
		                                || filename.endsWith(".xsb")
		                                || filename.endsWith(".xspf")
		                                || filename.endsWith(".xt")
		                                || filename.endsWith(".xwb")
		                                || filename.endsWith(".zvd")){

		                            Media media = new Media();
		                            // The stored name is the original file name with its case
		                            // kept. Only the suffix test above used the lowercased copy.
		                            media.setName(file.getName());
		                            try{
		                                // The path is the part of the file path between the folder
		                                // directory and the last "/". For directory
		                                // "/sdcard/Music" (length 13) and file
		                                // "/sdcard/Music/Rock/a.mp3", the last "/" is at index 18.
		                                // substring(13, 18) therefore gives "/Rock", and the step
		                                // below strips that to "Rock".
		                                media.setPath(file.getPath().substring(folder.getDirectory().length(), file.getPath().lastIndexOf("/")));
		                            }catch(Exception e){
		                                // An index error lands here. This happens, for example,
		                                // when the directory string ends in "/" and the file sits
		                                // directly inside it, so the last "/" comes before the cut
		                                // start. The path then becomes "" and is handled like a
		                                // top-level file.
		                                Log.e("error", "Fehler", e);
		                                media.setPath("");
		                            }
		                            // The slash left at the cut point is removed, so nested paths
		                            // are stored as "Rock" or "Rock/Live", without a leading
		                            // slash.
		                            if(media.getPath().startsWith("/")){
		                                media.setPath(media.getPath().substring(1));
		                            }
		                            // A file directly in the folder gives an empty path, for
		                            // example "/sdcard/Music/a.mp3" gives substring(13, 13). Such
		                            // files are stored under the literal path "<Home>".
		                            if(media.getPath().length()==0){
		                                media.setPath("<Home>");
		                            }
		                            // The absolute path becomes the url. The url is the key that
		                            // updateKeywords, getMedia, the rename method and
		                            // deleteLocalMedia use to find this row again.
		                            media.setUrl(file.getAbsolutePath());
		                            media.setFolderid(folder.getId());
		                            media.setType(0);
		                            // The id is set to 0 only on this object. The insert below
		                            // doesn't write an _id column.
		                            media.setId(0);

		                            mediaList.add(media);

		                            String searchletter = "";
		                            // The letters are taken from every "/"-separated part of the
		                            // searchtext except the last. For a searchtext of
		                            // "rock/live/song", the parts "rock" and "live" give "rl". A
		                            // single part gives "", and an empty part such as the one
		                            // before a leading "/" is skipped.
		                            String[] searchtextArray = media.getSearchtext().split("/");
		                            if(searchtextArray.length > 1){
		                                for(int i = 0; i < searchtextArray.length-1; i++){
		                                    if(searchtextArray[i] != null && searchtextArray[i].length() >0){
		                                        // Each part's first character goes through
		                                        // getSearchLetter. A lowercase a to z letter is kept
		                                        // and anything else becomes "0", so "7live" adds "0"
		                                        // and "Rock" also adds "0".
		                                        searchletter += getSearchLetter(searchtextArray[i].substring(0,1));
		                                    }
		                                }
		                            }
		                            String searchText = media.getSearchtext();
		                            // Every text value passes through quoteSql before it is placed
		                            // inside single quotes. folderid and type are numbers and are
		                            // appended as they are. keywords is left out here;
		                            // updateKeywords fills it afterwards.
		                            String sql2 = "insert into mediafolder_import (url,folderid, path,name,searchtext,searchletter,type)" +
		                                    "values ('"+quoteSql(media.getUrl())+"', "+media.getFolderid()+", '"+quoteSql(media.getPath())+"','"+quoteSql(media.getName())+"','"+quoteSql(searchText)+"','"+quoteSql(searchletter)+"',"+media.getType()+")";

		                            sqliteDb.execSQL(sql2);
		                        }
		                    }


		                }
		                // The staging inserts are committed first so that updateKeywords, which
		                // runs outside any transaction, sees the complete set of staged rows.
		                sqliteDb.setTransactionSuccessful();
		                sqliteDb.endTransaction();
		                // This must run after staging is filled and before the delete below. It
		                // copies keywords from the mediafolder rows that still exist onto the
		                // staged rows with the same url, so user keywords survive a rescan.
		                updateKeywords();

		                // die neue Mediadatei in die mediafolder-Datenbank übernehmen


		                sqliteDb.beginTransaction();
		                // The delete and the copy share one transaction, so other readers see
		                // either the old rows of this folder or the new ones.
		                sql = " delete from mediafolder  where folderid = "+folder.getId();
		                sqliteDb.execSQL(sql);
		                // The staging table was emptied at the start and then filled only from
		                // this folder, so copying all of it adds exactly this folder's files. _id
		                // isn't part of the copied columns, so the ids of the earlier rows aren't
		                // carried over.
		                sql = " insert into mediafolder   (url,folderid, path,name,searchtext,searchletter,type,keywords)   select url,folderid, path,name,searchtext,searchletter,type,keywords from mediafolder_import ";
		                sqliteDb.execSQL(sql);
		                sqliteDb.setTransactionSuccessful();
		                sqliteDb.endTransaction();
		            }
		        }
		    }

		    /**
		     * Rescans every folder that getFolders returns for Folder.Type.LOCALDIR, one after
		     * another. Each folder goes through updateLocalMedia, so each one clears and reuses
		     * the same staging table in turn.
		     */
		    public void updateAllLocalMedia(Texte t, ContentResolver cr){

		        // The folder list is read through a separate adapter instance opened on the
		        // inherited context, while the rescans run on this adapter's own sqliteDb.
		        FolderDbAdapter folderDbAdapter = FolderDbAdapter.getInstance(context);
		        Cursor cursor = null;
		        try{
		            cursor = folderDbAdapter.getFolders(Folder.Type.LOCALDIR);
		            while(cursor.moveToNext()){
		                // Column 0 of the folder cursor is taken as the folder id and turned back
		                // into a full Folder through getLocalFolder before the scan.
		                Folder localFolder = folderDbAdapter.getLocalFolder(cursor.getInt(0));
		                updateLocalMedia(localFolder, t);
		            }
		        }finally{
		            // The close is wrapped because cursor is still null if getFolders threw. Any
		            // error from it is ignored, so only the original exception leaves the method.
		            try{cursor.close();}catch(Exception e){}
		        }
		    }

		    /**
		     * Renames a media file to media.getUrl() and brings the database along. It first reads
		     * the current url by media.getId(), then renames the file on disk. Only after a
		     * successful rename does it update mediafolder, playlistentry and playhistory in one
		     * transaction.
		     */
		    public void updateLocalMedia(Media media) {
		        Cursor cursor = null;
		        try{
		            String sql1 = "select url from " +
		                    " mediafolder " +
		                    " where _id = " + media.getId();

		            cursor = sqliteDb.rawQuery(sql1, null);
		            // No exception is caught around this read. If no row has this _id, getString
		            // throws, the exception propagates to the caller and the file is not renamed.
		            cursor.moveToFirst();
		            String oldUrl = cursor.getString(0);
		            // The first cursor is closed before the variable is reused for the second
		            // query. The finally block then closes whichever cursor the variable holds
		            // last.
		            try{cursor.close();}catch(Exception e){
		            }

		            File oldFile = new File(oldUrl);
		            File newFile = new File(media.getUrl());

		            // renameTo reports failure by returning false, not by throwing. On false,
		            // nothing below runs: no database row changes and the caller gets no signal.
		            boolean success = oldFile.renameTo(newFile);
		            if (success) {

		                try {
		                    sqliteDb.beginTransaction();

		                    // Every mediafolder row with the old url is updated, not only the row
		                    // looked up by id. If the same file is indexed under more than one
		                    // folder, all of those rows follow the rename.
		                    sql1 = "select _id,path from " +
		                            " mediafolder " +
		                            " where url = '" + quoteSql(oldUrl) + "' ";

		                    cursor = sqliteDb.rawQuery(sql1, null);
		                    Media localMedia = null;
		                    while (cursor.moveToNext()) {

		                        localMedia = new Media();
		                        localMedia.setId(cursor.getInt(0));
		                        // Each row keeps its own stored path. Name, url and keywords come
		                        // from the argument, so searchtext is rebuilt from the row's path
		                        // combined with the new values.
		                        localMedia.setPath(cursor.getString(1));
		                        localMedia.setName(media.getName());
		                        localMedia.setUrl(media.getUrl());
		                        localMedia.setKeywords(media.getKeywords());

		                        String searchletter = "";
		                        // searchletter is recomputed with the same rule as during a scan:
		                        // the first letter of each part except the last, mapped through
		                        // getSearchLetter.
		                        String[] searchtextArray = localMedia.getSearchtext().split("/");
		                        if (searchtextArray.length > 1) {
		                            for (int i = 0; i < searchtextArray.length - 1; i++) {
		                                if (searchtextArray[i] != null && searchtextArray[i].length() > 0) {
		                                    searchletter += getSearchLetter(searchtextArray[i].substring(0, 1));
		                                }
		                            }
		                        }

		                        String sql2 = "update " +
		                                " mediafolder " +
		                                " set url = '" + quoteSql(localMedia.getUrl()) + "', " +
		                                "   name = '" + quoteSql(localMedia.getName()) + "', " +
		                                "    keywords = '" + quoteSql(localMedia.getKeywords()) + "', " +
		                                "    searchtext = '" + quoteSql(localMedia.getSearchtext()) + "', " +
		                                "    searchletter = '" + quoteSql(searchletter) + "' " +
		                                " where _id = " + localMedia.getId();
		                        sqliteDb.execSQL(sql2);

		                    }

		                    // Playlist entries that point at the old url are redirected to the new
		                    // url and name, so existing playlists keep working after the rename.
		                    sql1 = "update " +
		                            " playlistentry " +
		                            " set url = '" + quoteSql(media.getUrl()) + "', " +
		                            "   name = '" + quoteSql(media.getName()) + "' " +
		                            " where url = '" + quoteSql(oldUrl) + "' ";

		                    sqliteDb.execSQL(sql1);

		                    // History rows are redirected the same way, so past plays of the file
		                    // show the new name.
		                    sql1 = "update " +
		                            " playhistory " +
		                            " set url = '" + quoteSql(media.getUrl()) + "', " +
		                            "   name = '" + quoteSql(media.getName()) + "' " +
		                            " where url = '" + quoteSql(oldUrl) + "' ";

		                    sqliteDb.execSQL(sql1);

		                    sqliteDb.setTransactionSuccessful();
		                    sqliteDb.endTransaction();
		                } catch (Exception e) {
		                    // Datenbank nicht aktualisiert: Datei zurückbenennen
		                    try{sqliteDb.endTransaction();}catch(Exception e2){}
		                    // The endTransaction just above ran without setTransactionSuccessful,
		                    // so all three table updates were rolled back. The file is then
		                    // renamed back below so that disk and database agree again.
		                    Log.e("error", "Fehler beim Umbenennen", e);
		                    File file1 = new File(oldUrl);
		                    File file2 = new File(media.getUrl());
		                    file2.renameTo(file1);
		                }
		            }
		        }finally{
		            // The close is wrapped because on the failed-rename path the cursor was
		            // already closed, and closing it again must not mask an earlier exception.
		            try{cursor.close();}catch(Exception e){}
		        }
		    }


		    /**
		     * Removes every row with this url from mediafolder, playlistentry and playhistory in
		     * one transaction, and only after the commit deletes the file itself. If any statement
		     * throws, the transaction is rolled back, the error is logged, and the file stays on
		     * disk.
		     */
		    public void deleteLocalMedia(Media media){
		        try {
		            sqliteDb.beginTransaction();

		            String sql = "delete from " +
		                    " mediafolder " +
		                    " where url = '" + quoteSql(media.getUrl()) + "' ";
		            sqliteDb.execSQL(sql);

		            sql = "delete from " +
		                    " playlistentry " +
		                    " where url = '" + quoteSql(media.getUrl()) + "' ";
		            sqliteDb.execSQL(sql);

		            sql = "delete from " +
		                    " playhistory " +
		                    " where url = '" + quoteSql(media.getUrl()) + "' ";
		            sqliteDb.execSQL(sql);

		            sqliteDb.setTransactionSuccessful();
		            sqliteDb.endTransaction();
		            File file = new File(media.getUrl());
		            // The result of File.delete isn't checked, so a file that can't be removed
		            // stays on disk while its rows are already gone.
		            file.delete();
		        }catch (Exception e){
		            try{sqliteDb.endTransaction();}catch(Exception e2){}
		            Log.e("error", "Fehler", e);
		        }
		    }

		    /**
		     * Chooses how a filter text is matched. FIRSTLETTER looks for it anywhere in
		     * searchletter, STARTSWITH requires searchtext to begin with it, and FULLTEXT looks
		     * for it anywhere in searchtext.
		     */
		    public enum SearchType{
		        FIRSTLETTER,
		        STARTSWITH,
		        FULLTEXT
		    }


		    public Cursor getDirList(Folder folder) {
		        // Passing a null filter skips the WHERE extension, so the cursor lists every
		        // distinct path of the folder.
		        return getDirList(folder, SearchType.FULLTEXT, null);
		    }

		    /**
		     * Returns the stored name for an exact url match. With no matching row, getString on
		     * the empty cursor throws, the error is logged and "" is returned. A stored NULL name
		     * comes back as null.
		     */
		    public String getMediaName(String url){
		        Cursor cursor  = null;
		        String name = "";
		        String sql1 = "select name from " +
		                " mediafolder " +
		                " where url = '" + quoteSql(url) +"'";
		        try{
		            cursor = sqliteDb.rawQuery(sql1, null);
		            cursor.moveToFirst();
		            name = cursor.getString(0);
		        }catch(Exception e){
		            Log.e("error","error",e);
		        }finally{
		            try{cursor.close();}catch(Exception e){}
		        }
		        return name;
		    }

		    public Media getMedia(String url){

		        // The keywords column is ensured first because the query below selects it, and the
		        // query would fail on a table without it.
		        checkMediafolderKeywords();
		        Cursor cursor  = null;
		        Media m = new Media();
		        String sql1 = "select _id, name, url,path,keywords from " +
		                " mediafolder " +
		                " where url = '" + quoteSql(url) +"'";
		        try{
		            cursor = sqliteDb.rawQuery(sql1, null);
		            // Only the first matching row is read. If nothing matches, the exception is
		            // logged and the Media is returned with none of its fields set by this method,
		            // so a caller must check the result rather than expect an exception.
		            cursor.moveToFirst();
		            m.setId(cursor.getInt(0));
		            m.setName( cursor.getString(1));
		            m.setUrl(cursor.getString(2));
		            m.setPath(cursor.getString(3));
		            m.setKeywords(cursor.getString(4));
		        }catch(Exception e){
		            Log.e("error",sql1,e);
		        }finally{
		            try{cursor.close();}catch(Exception e){}
		        }
		        return m;
		    }


		    /**
		     * Returns null when the search text is null or empty, not an empty cursor. Otherwise
		     * the cursor has one row per matching directory, with the term starting with 'A',
		     * followed by one row per matching file, with the term starting with 'B'. The prefix
		     * tells the caller which kind each row is.
		     */
		    public Cursor getDirAndNameList(String searchText){

		        Cursor cursor  = null;
		        if(searchText != null && searchText.length() > 0){
		            // The text is lowercased, then passed to Media.normalizeSearch, then quoted,
		            // so it is compared in the same form in which searchtext is stored.
		            String searchString = quoteSql(Media.normalizeSearch(searchText.toLowerCase()));

		            // Grouping by the 'A'-prefixed path collapses all matching files of one
		            // directory into a single row. The row carries the largest _id and the largest
		            // folderid of that group. Two matching files in "Rock" give one "ARock" row
		            // and two 'B' rows.
		            String sql = "select (max(_id)) as _id, ('A' || path) as term, max(folderid) as folderid from " +
		                    " mediafolder ";
		            sql += " where searchtext like '%"+searchString+"%'";
		            sql += " group by term ";
		            sql += " union all ";
		            sql += " select _id, ('B' ||  name) as term, folderid as folderid from " +
		                    " mediafolder ";
		            sql += " where searchtext like '%"+searchString+"%' ";

		            cursor = sqliteDb.rawQuery(sql, null);
		        }
		        return cursor;
		    }

		    /**
		     * Same search as the method above, but limited to one folder's rows. The cursor has no
		     * folderid column, since every row belongs to the given folder. It also returns null
		     * for an empty or null search text.
		     */
		    public Cursor getDirAndNameList(Folder folder, String searchText){

		        Cursor cursor  = null;
		        if(searchText != null && searchText.length() > 0){
		            String searchString = quoteSql(Media.normalizeSearch(searchText.toLowerCase()));
		            String sql = "select (max(_id)) as _id, ('A' || path) as term from " +
		                    " mediafolder " +
		                    " where folderid = "+folder.getId();
		            sql += " and searchtext like '%"+searchString+"%'";
		            sql += " group by term ";
		            sql += " union all ";
		            sql += " select _id, ('B' ||  name) as term from " +
		                    " mediafolder " +
		                    " where folderid = "+folder.getId();
		            sql += " and searchtext like '%"+searchString+"%'";
		            cursor = sqliteDb.rawQuery(sql, null);
		        }
		        return cursor;
		    }

		    /**
		     * Merges up to 30 matches from five sources into typed entries. The term prefix marks
		     * the source: 'A' for stations, 'B' for media playlists, 'C' for media folder paths,
		     * 'D' for file names and 'E' for radio playlists. initPlaylist on a new
		     * FmPlaylistDbAdapter runs first, before the query reads the playlist tables. An empty
		     * or null search text returns an empty list.
		     */
		    public List<MediaEntryView.MediaEntry> getDirNameStationPlayList(String searchText, Texte t){
		        FmPlaylistDbAdapter playlistAdapter = FmPlaylistDbAdapter.getInstance(context);
		        playlistAdapter.initPlaylist();

		        List<MediaEntryView.MediaEntry> list = new ArrayList<MediaEntryView.MediaEntry>();

		        if(searchText != null && searchText.length() > 0){
		            String searchString = quoteSql(Media.normalizeSearch(searchText.toLowerCase()));

		            String sql = " Select _id,term,country,description from (";

		            sql += "select _id, ('A' ||  name) as term, country, description from " +
		                    " stationlist ";
		            sql += " where searchtext like '%"+searchString+"%' ";
		            sql += " union all  ";
		            // Playlist names may contain the literal LAST_PLAYED, which is replaced by the
		            // text from t.get(T.LAST_LISTEN) for display. The WHERE clause applies the
		            // same replacement and then lowercases, so the search matches what is shown.
		            sql += " select _id, ('B' ||  replace(name,'LAST_PLAYED','"+quoteSql(t.get(T.LAST_LISTEN))+"')) as term, '' as country, '' as description from " +
		                    " playlist ";
		            sql += " where lower(replace(name,'LAST_PLAYED','"+quoteSql(t.get(T.LAST_LISTEN))+"')) like '%"+searchString+"%'";
		            sql += " union all ";
		            // Directory rows are grouped by their 'C'-prefixed path, so each matching
		            // directory appears once, carrying the largest _id among its matching files.
		            sql += " select (max(_id)) as _id, ('C' || path) as term, '' as country, '' as description from " +
		                    " mediafolder ";
		            sql += " where searchtext like '%"+searchString+"%'";
		            sql += " group by term,description,country ";
		            sql += " union all ";
		            // File rows are grouped by their 'D'-prefixed name, so files with the same
		            // name in different directories appear as one entry, with the largest _id
		            // among them.
		            sql += " select (max(_id)) as _id, ('D' ||  name) as term, '' as country, '' as description from " +
		                    " mediafolder ";
		            sql += " where searchtext like '%"+searchString+"%' ";
		            sql += " group by term,description,country ";
		            sql += " union all  ";
		            sql += " select _id, ('E' ||  replace(name,'LAST_PLAYED','"+quoteSql(t.get(T.LAST_LISTEN))+"')) as term, '' as country, '' as description from " +
		                    " radioplaylist ";
		            sql += " where lower(replace(name,'LAST_PLAYED','"+quoteSql(t.get(T.LAST_LISTEN))+"')) like '%"+searchString+"%'";

		            // This GROUP BY belongs to the last SELECT only, the one over radioplaylist.
		            // The LIMIT applies to the whole merged result, which has no ORDER BY, so
		            // SQLite decides which 30 rows are returned when more match.
		            sql += " group by term,description,country ) limit 30 ";

		            Cursor cursor  = null;
		            try{
		                cursor = sqliteDb.rawQuery(sql, null);
		                while(cursor.moveToNext()){
		                    MediaEntryView.MediaEntry entry = new MediaEntryView.MediaEntry();
		                    entry.setId(cursor.getInt(0));
		                    // Rows with an _id of zero or less are dropped before any text is
		                    // read.
		                    if(entry.getId() > 0){
		                        // The first character of term is only the source marker, so it is
		                        // cut off for the shown text.
		                        entry.setText(cursor.getString(1).substring(1));
		                        if(cursor.getString(1).startsWith("A")){
		                            entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.STATION);
		                            entry.setCountry(cursor.getString(2));
		                            String description = cursor.getString(3);
		                            // Station text is the name wrapped in bold tags. When the
		                            // description is non-empty, a line-break tag and the
		                            // description are appended, so "ARadio X" with description
		                            // "Jazz" shows as a bold "Radio X" over "Jazz".
		                            String text = "<b>"+cursor.getString(1).substring(1)+"</b>";
		                            if(description != null && description.length() > 0){
		                                text += "<br/>"+description;
		                            }
		                            entry.setText(text);
		                        }
		                        else if(cursor.getString(1).startsWith("B")){
		                            entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.MEDIA_PLAYLIST);
		                        }
		                        else if(cursor.getString(1).startsWith("C")){
		                            entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.FOLDER);
		                        }
		                        else if(cursor.getString(1).startsWith("D")){
		                            entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.FILE);
		                        }
		                        else if(cursor.getString(1).startsWith("E")){
		                            entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.RADIO_PLAYLIST);
		                        }

		                        list.add(entry);
		                    }
		                }
		            }catch(Exception e){
		                Log.e("error","error",e);
		            }finally{
		                // If rawQuery threw, cursor is still null. The failing close is then
		                // caught and logged, and the list built so far is returned.
		                try{cursor.close();}catch(Exception e){
		                    Log.e("error","error",e);
		                }
		            }
		        }
		        return list;
		    }

		    /**
		     * Searches only stations, marked 'A', and media file names, marked 'D'. The result is
		     * capped at 10 rows unless all is true. Like the merged search, it first runs
		     * initPlaylist on a new FmPlaylistDbAdapter, and it returns an empty list for a null
		     * or empty search text.
		     */
		    public List<MediaEntryView.MediaEntry> getNameStation(String searchText, Texte t, boolean all){
		        FmPlaylistDbAdapter playlistAdapter = FmPlaylistDbAdapter.getInstance(context);
		        playlistAdapter.initPlaylist();

		        List<MediaEntryView.MediaEntry> list = new ArrayList<MediaEntryView.MediaEntry>();

		        if(searchText != null && searchText.length() > 0){
		            String searchString = quoteSql(Media.normalizeSearch(searchText.toLowerCase()));

		            String sql = " Select _id,term,country,description, format from (";

		            sql += "select _id, ('A' ||  name) as term, country, description, format from " +
		                    " stationlist ";
		            sql += " where searchtext like '%"+searchString+"%' ";
		            sql += " union all ";
		            // Matching file names are grouped by their 'D'-prefixed name, so files that
		            // share a name appear once, with the largest _id among them.
		            sql += " select (max(_id)) as _id, ('D' ||  name) as term, '' as country, '' as description, '' as format from " +
		                    " mediafolder ";
		            sql += " where searchtext like '%"+searchString+"%' ";
		            // The GROUP BY belongs to the mediafolder SELECT. Station rows are not
		            // grouped, so two stations with the same name both appear.
		            sql += " group by term,description,country )  ";
		            if(!all){
		                sql += " limit 10 ";
		            }


		            Cursor cursor  = null;
		            try{
		                cursor = sqliteDb.rawQuery(sql, null);
		                while(cursor.moveToNext()){
		                    MediaEntryView.MediaEntry entry = new MediaEntryView.MediaEntry();
		                    entry.setId(cursor.getInt(0));
		                    if(entry.getId() > 0){
		                        entry.setText(cursor.getString(1).substring(1));
		                        if(cursor.getString(1).startsWith("A")){
		                            entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.STATION);
		                            entry.setCountry(cursor.getString(2));
		                            String description = cursor.getString(3);
		                            String text = "<b>"+cursor.getString(1).substring(1)+"</b>";
		                            String format = cursor.getString(4);
		                            // Stations whose stored format equals the name of
		                            // StreamFormat.TV show the text from t.get(T.TEXT_TVSTREAM)
		                            // under the name instead of the description. A null format
		                            // fails the equals check and falls through to the description
		                            // branch.
		                            if(StreamFormat.TV.name().equals(format)){
		                                text += "<br/>"+t.get(T.TEXT_TVSTREAM);
		                            }
		                            else{
		                                if(description != null && description.length() > 0){
		                                    text += "<br/>"+description;
		                                }
		                            }
		                            entry.setText(text);
		                        }
		                        else if(cursor.getString(1).startsWith("B")){
		                            entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.MEDIA_PLAYLIST);
		                        }
		                        else if(cursor.getString(1).startsWith("C")){
		                            entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.FOLDER);
		                        }
		                        else if(cursor.getString(1).startsWith("D")){
		                            entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.FILE);
		                        }
		                        else if(cursor.getString(1).startsWith("E")){
		                            entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.RADIO_PLAYLIST);
		                        }

		                        list.add(entry);
		                    }
		                }
		            }catch(Exception e){
		                Log.e("error","error",e);
		            }finally{
		                try{cursor.close();}catch(Exception e){
		                    Log.e("error","error",e);
		                }
		            }
		        }
		        return list;
		    }


		    public  List<MediaEntryView.MediaEntry> getDirNameList(String searchText, Texte t){
		        List<MediaEntryView.MediaEntry> list = new ArrayList <MediaEntryView.MediaEntry > ();

		        // The filtering happens after the merged query's 30-row limit. If stations and
		        // playlists fill most of those 30 rows, fewer folders and files come back than
		        // actually match.
		        List<MediaEntryView.MediaEntry> base = getDirNameStationPlayList(searchText, t);
		        for (MediaEntryView.MediaEntry entry : base) {
		            // Folder entries come from the 'C' rows and file entries from the 'D' rows of
		            // the merged query.
		            if(entry.getEntryTyp() == MediaEntryView.MediaEntry.EntryTyp.FILE
		                    || entry.getEntryTyp() == MediaEntryView.MediaEntry.EntryTyp.FOLDER){
		                list.add(entry);
		            }
		        }
		        return list;
		    }

		    public  List<MediaEntryView.MediaEntry> getStationList(String searchText, Texte t){
		        List<MediaEntryView.MediaEntry> list = new ArrayList <MediaEntryView.MediaEntry > ();

		        // Only 'A' rows, the stations, are kept, taken from the same 30-row merged result
		        // as the other filters.
		        List<MediaEntryView.MediaEntry> base = getDirNameStationPlayList(searchText, t);
		        for (MediaEntryView.MediaEntry entry : base) {
		            if(entry.getEntryTyp() == MediaEntryView.MediaEntry.EntryTyp.STATION){
		                list.add(entry);
		            }
		        }
		        return list;
		    }

		    public  List<MediaEntryView.MediaEntry> getPlaylistList(String searchText, Texte t){
		        List<MediaEntryView.MediaEntry> list = new ArrayList <MediaEntryView.MediaEntry > ();

		        // Only 'B' rows are kept. 'E' rows from radioplaylist are a separate type and are
		        // excluded here.
		        List<MediaEntryView.MediaEntry> base = getDirNameStationPlayList(searchText, t);
		        for (MediaEntryView.MediaEntry entry : base) {
		            if(entry.getEntryTyp() == MediaEntryView.MediaEntry.EntryTyp.MEDIA_PLAYLIST){
		                list.add(entry);
		            }
		        }
		        return list;
		    }

		    /**
		     * Finds a folder that contains a matching file. With startswith set, the stored path
		     * must begin with the normalized text; otherwise searchtext must contain it. Returns
		     * null for an empty or null text. In other cases it returns getLocalFolder for the
		     * folder id found, or for 0 when nothing matched.
		     */
		    public Folder getFolderIdFromFilter(String searchText, boolean startswith){
		        Cursor cursor  = null;
		        Folder folder = null;
		        int folderId = 0;
		        if(searchText != null && searchText.length() > 0){
		            String searchString = quoteSql(Media.normalizeSearch(searchText.toLowerCase()));

		            String sql = "";
		            if(startswith){
		                sql = " select folderid from " +
		                        " mediafolder ";
		                // In this mode the path column, not searchtext, is compared against the
		                // lowercased, normalized text. Any difference between the stored path and
		                // that form therefore affects the match.
		                sql += " where path like '"+searchString+"%' ";
		            }
		            else{
		                sql = " select folderid from " +
		                        " mediafolder ";
		                sql += " where searchtext like '%"+searchString+"%' ";
		            }
		            try{
		                cursor = sqliteDb.rawQuery(sql, null);
		                // Every row is read and each one overwrites folderId, so the last row
		                // wins. If matches sit in folders 3 and then 5, folder 5 is returned.
		                while(cursor.moveToNext()){
		                    folderId = cursor.getInt(0);
		                }
		            }catch(Exception e){
		                Log.e("error","error",e);
		            }finally{
		                try{cursor.close();}catch(Exception e){
		                    Log.e("error","error",e);
		                }
		            }
		            folder = getLocalFolder(folderId);
		        }
		        return folder;
		    }

		    /**
		     * Lists one FOLDER entry per distinct path of the folder whose searchletter contains
		     * the given text. A null or empty text lists every path. The entry id is the _id of
		     * one row of that path, and the text is the path itself.
		     */
		    public List<MediaEntryView.MediaEntry> getDirList(Folder folder, String searchText){
		        List<MediaEntryView.MediaEntry> list = new ArrayList <MediaEntryView.MediaEntry > ();
		        Cursor cursor  = null;
		        try{
		            cursor = getDirList(folder, SearchType.FIRSTLETTER, searchText);
		            while(cursor.moveToNext()){
		                MediaEntryView. MediaEntry entry = new MediaEntryView. MediaEntry();
		                entry.setId(cursor.getInt(0));
		                entry.setEntryTyp(MediaEntryView.MediaEntry.EntryTyp.FOLDER);
		                entry.setText(cursor.getString(1));
		                list.add(entry);
		            }
		        }catch(Exception e){
		            Log.e("error","error",e);
		        }finally{
		            try{cursor.close();}catch(Exception e){
		                Log.e("error","error",e);
		            }
		        }
		        return list;
		    }

		    /**
		     * Builds the directory query for one folder. The filter is added only when it is
		     * non-empty, and GROUP BY path reduces the result to one row per directory. With
		     * FIRSTLETTER and filter "rl", a path whose searchletter is "rl" matches, because its
		     * parts start with r and l.
		     */
		    public Cursor getDirList(Folder folder, SearchType searchType, String filterText){
		        String sql = "select _id,path from " +
		                " mediafolder " +
		                " where folderid = "+folder.getId();

		        if(filterText != null && filterText.length() > 0){

		            String searchString = quoteSql(Media.normalizeSearch(filterText.toLowerCase()));

		            switch (searchType) {
		                case STARTSWITH:
		                    sql += " and searchtext like '"+searchString+"%'";
		                    break;
		                case FIRSTLETTER:
		                    sql += " and searchletter like '%"+searchString+"%'";
		                    break;
		                case FULLTEXT:
		                    sql += " and searchtext like '%"+searchString+"%'";
		                    break;
		                default:
		                    break;
		            }
		        }
		        sql += " group by path ";

		        return sqliteDb.rawQuery(sql, null);
		    }


		    public Cursor getNameCursor(Folder folder, SearchType searchType, String filterText) {

		        // Delegates with order set to false, so this cursor's rows come in whatever order
		        // SQLite returns them.
		        return getNameCursor(folder, searchType, filterText, false);
		    }

		    public List<Media> getNameList(Folder folder, SearchType st, String path) {
		        // Delegates with order set to true, so these media come sorted by name.
		        return getNameList(folder, st, path, true);
		    }

		    public List<Media> getNameList(Folder folder, SearchType st, String path, boolean order) {
		        List<Media> list = new ArrayList<Media>();
		        Cursor cursor = null;
		        try{
		            // getNameCursor returns null for a null or empty filter. moveToNext then
		            // throws, the error is logged, and the method returns an empty list.
		            cursor = getNameCursor(folder, st, path, order);
		            Media media = null;
		            while(cursor.moveToNext()){
		                media = new Media();
		                media.setId(cursor.getInt(0));
		                media.setName(cursor.getString(1));
		                media.setUrl(cursor.getString(2));
		                media.setPath(cursor.getString(3));
		                media.setKeywords(cursor.getString(4));
		                // The query doesn't select folderid, so it is filled in from the folder
		                // argument, which the WHERE clause already guarantees.
		                media.setFolderid(folder.getId());
		                list.add(media);
		            } 
		        }catch(Exception e){
		            Log.e("error","Fehler",e);
		        }finally{
		            try{cursor.close();}catch(Exception e){}
		        }
		        return list;
		    }

		    /**
		     * Returns null, not a cursor, when the filter is null or empty. Callers must handle
		     * that case before reading rows.
		     */
		    public Cursor getNameCursor(Folder folder, SearchType searchType, String filterText, boolean order) {
		        Cursor cursor = null;

		        if(filterText == null || filterText.length() == 0){
		            return cursor;
		        }

		        String sql = "select _id, name, url,path,keywords from " +
		                " mediafolder " +
		                " where folderid = "+folder.getId();

		        String[] filterArray = null;

		        if(searchType == SearchType.FULLTEXT){
		            // FULLTEXT splits the filter at single spaces, and each word adds its own AND
		            // condition. "rock live" therefore finds only rows whose searchtext contains
		            // both "rock" and "live", in any order.
		            filterArray = filterText.split(" ");
		        }
		        else{
		            // STARTSWITH and FIRSTLETTER treat the whole filter, spaces included, as one
		            // term.
		            filterArray = new String[]{filterText};
		        }

		        for(String subFilterText : filterArray){

		            String searchString = quoteSql(Media.normalizeSearch(subFilterText.toLowerCase()));

		            switch (searchType) {
		                case STARTSWITH:
		                    sql += " and searchtext like '"+searchString+"%'";
		                    break;
		                case FIRSTLETTER:
		                    sql += " and searchletter like '%"+searchString+"%'";
		                    break;
		                case FULLTEXT:
		                    sql += " and searchtext like '%"+searchString+"%'";
		                    break;
		                default:
		                    break;
		            }
		        }
		        // Sorting by the name column orders the rows by the name as stored, in SQLite's
		        // default ordering.
		        if(order){
		            sql += " order by name ";
		        }

		        cursor = sqliteDb.rawQuery(sql, null);
		        return cursor;
		    }

		    /**
		     * Collects every character that appears in any searchletter value of the folder,
		     * without duplicates, sorted ascending. Values "rl", "0" and "r" give ['0', 'l', 'r'];
		     * '0' sorts first because digits come before lowercase letters. If any step throws,
		     * the error is swallowed and the list collected up to that point is returned.
		     */
		    public List<Character> getAlphaIndexList(Folder folder) {
		        List<Character> indexList = new ArrayList<Character>();
		        Set<Character> indexSet = new HashSet<Character>();
		        Cursor cursor = null;
		        try{
		            cursor = getSearchLetters(folder);
		            while(cursor.moveToNext()){
		                String searchLetters = cursor.getString(0);
		                char[] searchLetterArray = searchLetters.toCharArray();
		                for(int i = 0; i < searchLetterArray.length;i++){
		                    // The HashSet removes repeated letters across rows. Because it has no
		                    // order, the sort below is needed before the list is returned.
		                    indexSet.add(searchLetterArray[i]);
		                }
		            }
		            for (Iterator iterator = indexSet.iterator(); iterator.hasNext();) {
		                Character letter = (Character) iterator.next();
		                indexList.add(letter);
		            }
		            Collections.sort(indexList);
		        }catch(Exception e){

		        }finally{
		            try{cursor.close();}catch(Exception e){}
		        }
		        return indexList;
		    }
		    /**
		     * Grouping by searchletter returns each distinct value once, which keeps the letter
		     * collection in getAlphaIndexList small.
		     */
		    public Cursor getSearchLetters(Folder folder) {

		        String sql = "select searchletter from " +
		                " mediafolder " +
		                " where folderid = "+folder.getId()
		                +" group by searchletter";
		        return sqliteDb.rawQuery(sql, null);
		    }

		    /**
		     * Keeps a one-character string only if it is a lowercase letter from a to z;
		     * everything else becomes "0". So "r" stays "r", while "R", "7" and "é" all become
		     * "0". Callers pass the first character of a path part.
		     */
		    private String getSearchLetter(String firstLetter){
		        String retVal = "0";
		        String compare = "abcdefghijklmnopqrstuvwxyz";
		        int pos = compare.indexOf(firstLetter);
		        if (pos >= 0)
		            retVal = firstLetter;
		        return retVal;
		    }

			/**
			 * Makes sure mediafolder has a keywords column. A probe query that selects the column
			 * fails when the column is missing, and the failure triggers an ALTER TABLE that adds
			 * it as text. It runs before any code that reads or copies keywords, and it is cheap
			 * to repeat, since the probe succeeds once the column exists.
			 */
			public void checkMediafolderKeywords(){
				Cursor cursor = null;

				try{
					String sql0 = "select count(*) from  (select keywords from mediafolder) ";

					// Prüfe ob spalte keywords in mediafolder vorhanden ist, wenn nicht, anlegen
					try{
						cursor = sqliteDb.rawQuery(sql0, null);
						cursor.moveToFirst();
						// The count itself is not used. The call only has to succeed, which proves
						// the keywords column exists.
						cursor.getInt(0);
					}
					catch (Exception e2){
						try{
							// If the ALTER also fails, the message is only logged at info level,
							// and the caller continues as if the column were present.
							sqliteDb.execSQL("alter table mediafolder add column keywords text");
						}
						catch (Exception e3){
							try{
								Log.i("info", e3.getMessage());
							}
							catch (Exception e4){
								Log.i("info", e4.getMessage());
							}
						}
					}
				}finally{
					try{cursor.close();}catch(Exception e){}
				}
			}

			/**
			 * Copies keywords from existing mediafolder rows onto the staged rows in
			 * mediafolder_import that have the same url. It also rewrites the staged searchtext,
			 * as computed by Media from the url, keywords, path and name read here. Staged rows
			 * with no matching url keep the values from the scan. Any error is only logged, and
			 * the scan then continues without the copied keywords.
			 */
			private void updateKeywords(){


				Cursor cursor = null;

						try{
							// Rows from all folders are read. Since the staging table holds only
							// the folder being scanned, updates for urls of other folders match no
							// staged row and change nothing.
							String sql1 = "select url, keywords, path, name from mediafolder where keywords is not null ";

							// vorhandene Keywords in die Import-Tabelle übernehmen
							cursor = sqliteDb.rawQuery(sql1, null);
							while (cursor.moveToNext()){

								Media media = new Media();
								media.setUrl(cursor.getString(0));
								media.setKeywords(cursor.getString(1));
								media.setPath(cursor.getString(2));
								media.setName(cursor.getString(3));

								String sql2 = "update mediafolder_import ";
								sql2 += " set keywords = '" + quoteSql(media.getKeywords()) + "', ";
								sql2 += "     searchtext = '" + quoteSql(media.getSearchtext()) + "' ";
								sql2 += " where url = '" + quoteSql(media.getUrl()) + "' ";
								sqliteDb.execSQL(sql2);
							}

						}
						catch (Exception e){

							Log.i("info", e.getMessage());
						}finally{
							// The close is wrapped because cursor stays null if rawQuery threw,
							// and the error that was already logged should be the only one
							// reported.
							try{cursor.close();}catch(Exception e){}
						}
		    }

}
