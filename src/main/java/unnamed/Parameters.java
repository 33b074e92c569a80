/*
 * Keeps the application's settings and licence state and stores them as one fixed-width text
 * record, record 1 of the RMS store "Parameters3". The constructor loads defaults through
 * setDefaultParameters, then either writes them as the first record or reads the stored record
 * back through splitBytesRecord. saveParameters later overwrites that record with toString's
 * output. toString and splitBytesRecord share the same field order and widths, so they must be
 * changed together. verifyLicense checks a licence against the generated registration code and
 * sets the registered flag, while getTimeBombDaysLeft and isTrialValid measure the trial period
 * from the stored installation date.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.DateField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import timecard.midlet.TimeCardMIDlet;

public final class Parameters {

	/**
	 * Static and shared by every instance. The constructor fills only row 1, with one URL per
	 * service request, and rewrites it each time a Parameters object is built; row 0 is not set
	 * here.
	 */
	static public final String[][] serviceUrls = new String[2][5];
	
	/**
	 * Set to "2.0" by the constructor and only logged; it is not part of the stored record.
	 */
	private String version;
	
	/**
	 * Index into languages. It is stored as one base-36 character at offset 0 of the record.
	 */
	public int languageIndex;
	
	/**
	 * Opened and closed inside each method that uses it, so it is never held open between calls.
	 */
	private RecordStore recordStore = null;
	/**
	 * Raw text of the record last read by splitBytesRecord.
	 */
	private String parametersRecord;
	
	// Lingue supportate
	static public String languages[] ={"it","en","fr","de","es","pl","nl","fi","ro","pt","no"};

	// Campi
	public DateField startTime1Field = null;
	/**
	 * The four time fields hold the two work periods of a day. Only their hour and minute are
	 * stored, as four 5-character "HH:MM" slots at offsets 1, 6, 11 and 16.
	 */
	public DateField endTime1Field = null;
	public DateField startTime2Field = null;
	public DateField endTime2Field = null;
	
	public String mailSmtpServer;

	public String mailFrom;

	public String mailTo;

	/**
	 * One-character flag, "N" by default, stored at offset 171.
	 */
	public String sent;

	/**
	 * One digit, 1 by default, stored at offset 172.
	 */
	public int inputTotalTime;

	/**
	 * Created once by generateRegistrationKey2 when defaults are set, then loaded from the record.
	 * It is stored in a 30-character slot at offset 173.
	 */
	public String registerCode;

	public String license;
	
	public int hoursPerDay;
	
	public String userName;
	public String webPassword;
	public int sentWay;

	/**
	 * True only when the store held no record at construction time and the defaults were written
	 * as the first record.
	 */
	private boolean firstRun;
	
	public String exportPath;
	
    /**
     * Time of the first run. It is stored as milliseconds at offset 304, and the trial period is
     * counted from it.
     */
    private Date installationDate = null;
    
	public int logLevel;

	public String smtpUser;
	public String smtpPassword;
	
	public int exportFileFormat;
	
	public int rapidAccess;
	public int taskInputMode;
	
	/**
	 * Not stored in the record. splitBytesRecord sets it again on each load by calling
	 * verifyLicense.
	 */
	private boolean registered;
	
	/**
	 * Also not stored. setDefaultParameters sets it to true and a successful verifyLicense clears
	 * it.
	 */
	private boolean trial;
	
	public boolean automaticHoursAdjust;	
	
	/**
	 * Source of the optional "LogLevel" application property read in setDefaultParameters.
	 */
	private TimeCardMIDlet midlet;	
	
	/**
	 * Throws if the store cannot be opened or if the stored record cannot be read or parsed. The
	 * failure is logged and then rethrown.
	 */
	public Parameters(TimeCardMIDlet dlet) throws Exception {
		// Inizialize
		version="2.0";
		logLevel = 3;
		hoursPerDay = 8;
		rapidAccess = 0;
		taskInputMode = 0;
		registered = false;
		midlet = dlet;
		byte[] bytes = null;
		Logger.debug("Parameters. prima di setDefaultParameters");
		// Service URL 
		serviceUrls[1][0]="http://www.timesheet-service.example/services/TimeSheetDBService.php?Service=ReadParameters";
		serviceUrls[1][1]="http://www.timesheet-service.example/services/TimeSheetDBService.php?Service=TablesList";
		serviceUrls[1][2]="http://www.timesheet-service.example/services/TimeSheetDBService.php?Service=NewTimeSheet";
		serviceUrls[1][3]="http://www.timesheet-service.example/services/TimeSheetDBService.php?Service=NewExpense";
		serviceUrls[1][4]="http://www.timesheet-service.example/services/TimeSheetDBService.php?Service=SaveTimeSheetTask";
		
		try {
			// Defaults come first, so that any field the record does not cover keeps a usable
			// value. This matters for short records that end before the optional trailing fields.
			setDefaultParameters();
			Logger.debug("Parameters. prima di apertura recordstore Parameters3");
			// The second argument creates the store if it does not exist yet.
			recordStore = RecordStore.openRecordStore("Parameters3",true);
			if (recordStore == null) {
				Logger.debug("RecordStore rs = NULL");
			}
			// RMS record IDs start at 1, so a next ID of 1 or less means no record was ever added.
			// In that case this is treated as the first run.
			if (recordStore.getNextRecordID() <= 1) {
				Logger.debug("Prima del controllo del RecordStore");
				this.firstRun = true;
				if (recordStore == null) {
					Logger.debug("RecordStore rs = NULL.provo a riaprirlo");
					recordStore = RecordStore.openRecordStore("Parameters3",true);							
					if (recordStore == null) {
						Logger.debug("ancora RecordStore rs = NULL");	
					} else {
						Logger.debug("RecordStore rs ora valorizzato");							
					}	
				}

				Logger.debug("Prima Aggiunge Record");
				// The store is empty here, so the defaults become record 1, which getRecord(1) and
				// saveParameters both rely on.
				recordStore.addRecord(this.toString().getBytes(), 0, this.toString().getBytes().length);
				Logger.debug("Dopo Aggiunge Record");
			} else {
				try {
					Logger.debug("Parameters. NON Primo ingresso.prima di getRecord(1)");
					// If record 1 is missing, bytes stays null and splitBytesRecord throws
					// "Parameters not inizialized".
					bytes = recordStore.getRecord(1);
				} catch (InvalidRecordIDException ex) {
				}
				Logger.debug("Parameters. Prima di splitBytesRecord");
				this.splitBytesRecord(bytes);
				Logger.debug("dopo splitBytesRecord");
			}
		} catch (RecordStoreException rsex) {
			Logger.logException("Parameters costructor", rsex);
			throw rsex;
		} catch (Throwable ex) {
			Logger.showError("Parameters Throwable" + ex.toString());
			throw ex;
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreNotOpenException rsnoex) {
				Logger.logException("Errore in chiusura.RecordStoreNotOpenException", rsnoex);
			} catch (RecordStoreException rsex) {
				Logger.logException("Errore in chiusura.RecordStoreException", rsex);
			}
		}
		
		Logger.info("TimeCard Gold Edition v." + dlet.getVersion());
		Logger.debug("Version Parameters :" + version);
		Logger.info("Registration Key:" + registerCode);
		if (registered) {
			Logger.info("Licence:" + license);
		} else {
			Logger.info("TimeBomb left:" + getTimeBombDaysLeft());
		}
		Logger.info("Import Path :" + exportPath);
		Logger.info("microedition.platform:" + System.getProperty("microedition.platform"));
		Logger.info("microedition.locale:" + System.getProperty("microedition.locale"));
		Logger.info("Language:" + languages[languageIndex]);
		Logger.info("Total memory:" + Runtime.getRuntime().totalMemory());
		Logger.info("Free memory:" + Runtime.getRuntime().freeMemory());

	}
	
	public final String toString() {
		Logger.debug("getBytes.ingresso");
		// Builds the record that splitBytesRecord parses. It is 526 characters long when each slot
		// has its nominal width, and the field offsets follow from the widths added below.
		String stringData = new String();
		// Radix 36 keeps any of the 11 language indices to one character; for example, index 10 is
		// written as "a".
		stringData = Integer.toString(languageIndex, 36);
		
		// ricontrollo se qualche timeStart ancora null
		Logger.debug("Controllo timeStart1");
		// setTimeStartEnd replaces all four fields with the default times, not only the null ones.
		// The literal fallbacks below match those same times.
		if ((startTime1Field==null) ||
				(endTime1Field==null) ||
				(startTime2Field==null) ||
				(endTime2Field==null))	{
			Logger.debug("qualche timeStart = null");
			setTimeStartEnd();
		}
		Logger.debug("Prima del timeStart1");
		if (startTime1Field == null) {
			Logger.debug("timeStart1 == null");
			stringData = stringData + "09:00";
		} else {
			stringData = stringData + TextUtil.formatTime(startTime1Field.getDate());
		}
		
		Logger.debug("Prima del timeEnd1");
		if (endTime1Field == null) {
			Logger.debug("timeEnd1 == null");
			stringData = stringData + "13:00";
		} else {
			stringData = stringData + TextUtil.formatTime(endTime1Field.getDate());
		}
		
		Logger.debug("Prima del timeStart2");
		if (startTime2Field == null) {
			Logger.debug("timeStart2 == null");
			stringData = stringData + "14:00";
		} else {
			stringData = stringData + TextUtil.formatTime(startTime2Field.getDate());			
		}

		Logger.debug("Prima del timeEnd2");
		if (endTime2Field == null) {
			Logger.debug("timeEnd2 == null");
			stringData = stringData + "18:00";
		} else {
			stringData = stringData + TextUtil.formatTime(endTime2Field.getDate());
		}
		Logger.debug("Dopo il timeEnd2");
		
		// The fixed slots follow in this order: SMTP server at 21, sender at 71, recipient at 121,
		// sent flag at 171, input mode at 172, registration code at 173, licence at 203, export
		// path at 253 and log level at 303. Each one must keep the width splitBytesRecord reads.
		stringData = stringData + TextUtil.pad(mailSmtpServer, 50, " ");
		stringData = stringData + TextUtil.pad(mailFrom, 50, " ");
		stringData = stringData + TextUtil.pad(mailTo, 50, " ");
		stringData = stringData + TextUtil.pad(sent, 1, " ");
		stringData = stringData + TextUtil.pad(inputTotalTime, 1, "0");
		stringData = stringData + TextUtil.pad(registerCode, 30, " ");
		stringData = stringData + TextUtil.pad(license, 50, " ");
		stringData = stringData + TextUtil.pad(exportPath, 50, " ");
		stringData = stringData + TextUtil.pad(logLevel, 1, "0");
		Logger.debug("Prima del installationDate");
		if (installationDate == null) {
			Logger.showError("getBytes() installationDate == null");
		}
		// The value is read back with Long.parseLong from the 50-character slot at offset 304.
		stringData = stringData + TextUtil.pad(installationDate.getTime(), 50, "0");
		Logger.debug("Dopo il installationDate");
		stringData = stringData + TextUtil.pad(smtpUser, 50, " ");
		stringData = stringData + TextUtil.pad(smtpPassword, 50, " ");
		// The slots after the installation date are SMTP user at 354, SMTP password at 404 and
		// file format at 454. The fields from hoursPerDay at 455 onward are optional when reading.
		stringData = stringData + TextUtil.pad(exportFileFormat, 1, "0");
		stringData = stringData + TextUtil.pad(hoursPerDay, 2, "0");
		stringData = stringData + TextUtil.pad(rapidAccess, 1, "0");
		stringData = stringData + TextUtil.pad(taskInputMode, 1, "0");
		stringData = stringData + TextUtil.pad(userName, 50, " ");
		stringData = stringData + TextUtil.pad(webPassword, 15, " ");
		stringData = stringData + TextUtil.pad(sentWay, 1, "0");
		// The flag is stored as one character at offset 525, "1" for true and "0" for false.
		if (automaticHoursAdjust) {
			stringData = stringData + "1";
		} else {
			stringData = stringData + "0";
		}
    				    	 
    	Logger.debug("getBytes.fine");
    	return stringData;
	}
	
	private void setDefaultParameters() {
		try {
			Logger.debug("Parameters.setDefaultParameters");
			// The constructor calls this method while startTime1Field still holds its initial
			// null, so the full set of defaults is applied there.
			if (startTime1Field != null)
			{
				Logger.debug("Parameters.setDefaultParameters uscita per timeStart1 valorizzato");	
				return;
			}
			logLevel = 3;
	        installationDate = new Date();
	        if (installationDate == null) {
				Logger.showError("setDefaultParameters installationDate==null");
	        }
			smtpUser = "";
			smtpPassword = "";
			exportFileFormat = 0;
			trial = true;
			Logger.debug("Parameters.prima di generateRegistrationKey()");
			registerCode = generateRegistrationKey2();
			Logger.debug("Parameters.prima di Logger.initialize");
			Logger.setLogLevel(3);
			// A non-empty "LogLevel" application property overrides the default level 3. A
			// non-numeric value throws NumberFormatException, which the catch below logs and
			// rethrows.
			if (midlet.getAppProperty("LogLevel") != null && midlet.getAppProperty("LogLevel").length() > 0) {
				Logger.setLogLevel(Integer.valueOf(midlet.getAppProperty("LogLevel")).intValue());
			}
			Logger.debug("Parameters.prima di Logger.initializeTunning");
			Logger.discard("TimeCard-TimeTrace.csv");
	
			Logger.debug("Parameters.prima di System.getProperty(fileconn.dir.photos)");
			exportPath = TextUtil.getPhotosDirectory();
			// Drops one trailing slash from the directory; for example, "/photos/" becomes
			// "/photos".
			if (exportPath.charAt(exportPath.length() - 1) == '/') {
				exportPath = exportPath.substring(0,exportPath.length() -1);
			}
			
			// English (index 1) is the fallback. When several codes are prefixes of the locale,
			// the loop keeps the last match; for example, the locale "pt-BR" selects index 9.
			languageIndex = 1;
			String locale = System.getProperty("microedition.locale");
			if(locale != null){
				Logger.debug("Parameters.locale != null");
				for(int i=0;i<languages.length;i++)	{
					if(locale.startsWith(languages[i])) {
						languageIndex =i;
					}
				}				
			}
			
			Logger.debug("Parameters.prima di initLocalizationSupport(m_suppLocs[iLanguage]) iLanguage="+languageIndex);
	
			Messages.setLanguage(languages[languageIndex]);
	
			rapidAccess = 0;
			this.setTimeStartEnd();
			
			mailSmtpServer = new String("smtp.myoperator.com");
			mailFrom = new String("MyAccount@MyOperator.com");
			mailTo = new String("ToAccount@Operator.com");
			sent = "N";
			inputTotalTime = 1;
			hoursPerDay = 8;
			taskInputMode = 0;
			userName = "";
			webPassword = "";
			sentWay = 0;
			automaticHoursAdjust = false;
		    Logger.debug("Parameters.fine setDefaultParameters");
		} catch(Throwable ex){
			Logger.showError("setDefaultParameters.Errore:" + ex.toString());
			throw ex;
		}
	}	
	
	/**
	 * A null licContent leaves the current licence in place, which is how splitBytesRecord checks
	 * the stored licence again.
	 */
	public final boolean verifyLicense(String licContent) {
		if (registered == true) {
			// sempre true;
		} else {
			getTimeBombDaysLeft();
		}
		// passo prima licContent se < > di null e aggiorno this.licenza
		if (licContent != null) {
			license = licContent;
		}
		// A licence needs more than 26 characters and a non-empty registration code to be checked
		// at all.
		if ((license.length() != 0) && (registerCode.length() != 0) && (license.length() > 26)) {
			Md5Hash md5;
			// The hash input is the licence's first 6 characters, then the registration code, then
			// its last 2 characters, with the licence parts upper-cased. The hash text must equal
			// the licence's middle part; for a 40-character licence, that is characters 6 through
			// 37.
			md5 = new Md5Hash((license.substring(0,6).toUpperCase() + registerCode	+ license.substring(license.length() - 2).toUpperCase()).getBytes());
			if (md5.toString().equals(license.substring(6,license.length() - 2))) {
				registered = true;
				this.trial = false;
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public final boolean isTrialValid() {
		// A trial that has run out reports false. Because getTimeBombDaysLeft returns -1 or -2 for
		// a future or missing installation date, those cases also report false while trial is set.
		if ((trial == true) && (getTimeBombDaysLeft() <= 0)) {
			return false;
		}
		return trial;
	}

	private String generateRegistrationKey2() {
		Logger.debug("generateRegistrationKey.inizio");
		String baseString = null;
		String strChecksum = null;
		String ret = null;
		try {
			// Try IMEI
			String imei = TextUtil.getImei();
			// Only a 15-character IMEI is used. It gives a 16-character base such as "I" followed
			// by the IMEI.
			if (imei != null && imei.length() == 15) {
				Logger.debug("generateRegistrationKey.calcolo IMEI" + imei);
				baseString = "I" + imei;
			} else {
				// Try with Bluetooth address
				Logger.debug("generateRegistrationKey.calcolo con Bluetooth");
				String bluetoothAddress = findBluetoothAddress();
				Logger.debug("generateRegistrationKey.dopo ricerca Bluetooth");
				if (bluetoothAddress != null) {
		    	   	// Looks like a valid code fill with 0 max 15 digits
					baseString = "B" + TextUtil.pad(bluetoothAddress.trim(), 15, "000");
					baseString = baseString.substring(0, 15);
				} else {
					// No registration key :( -> Generate 15 randomDigits
					baseString = "G" + TextUtil.randomDigits(15);
				}
			}
			// Now calculate ckecksum
			Logger.debug("generateRegistrationKey.calcolo checksum");
			// Integer.toHexString yields at most 8 characters. The longest key is therefore 16 + 8
			// = 24 characters, which fits the 30-character registerCode slot.
			strChecksum = Integer.toHexString(TextUtil.checksum(baseString.getBytes())).toUpperCase();
			ret =  baseString + strChecksum;
			Logger.debug("generateRegistrationKey.fine");
			return ret;
		} catch(Throwable ex){
			Logger.showError("generateRegistrationKey.Errore:" + ex.toString());
			throw ex;	
		}
	}

	/**
	 * Any exception or error, including a device without Bluetooth support, yields null. The
	 * caller then falls back to random digits.
	 */
	private static String findBluetoothAddress()  {
		LocalDevice device;
		try {
			device = LocalDevice.getLocalDevice();
			return device.getBluetoothAddress();
		} catch (Exception ex) {
		} catch (Throwable ex) {
		}
		return null;
	}	

	/**
	 * The splash waits its full time unless the rapid-access option opens the customers at start.
	 */
	public final boolean isSplashEnabled() {
		return rapidAccess == 0;
	}

	public final boolean isFirstRun() {
		return firstRun;
	}

	public final boolean isRegistered() {
		return registered;
	}
	
	/**
	 * Returns -2 when no installation date is set and -1 when that date lies after the current
	 * time. Otherwise it subtracts from a 15-day allowance.
	 */
	public final long getTimeBombDaysLeft() {
		Date now = new Date();
		long currentTime = now.getTime();
		if (installationDate == null) {
			Logger.showError("timeBombMissingDays:installationDate null");
			return -2;
		}
		if (installationDate.getTime() > currentTime) {
			return -1;
		} else {
			// 15 giorni di prova, 86400000 ms in un giorno
			return 15L - TextUtil.toDays((currentTime - installationDate.getTime()) / 86400000L);
		}
	}

	/**
	 * The offsets read here must match the widths written by toString. Any parse error is logged
	 * and rethrown, and a null record throws.
	 */
	private void splitBytesRecord(byte[] record) throws RecordStoreException, Exception {
		// Split Record in parameters
		try {
			Logger.debug("splitBytesRecord.ingresso");
			// set default time in case of fields missing
			Calendar calendar = Calendar.getInstance();
			// The date part is fixed at 1 January 1970. Only the hour and minute come from the
			// record.
			calendar.set(Calendar.YEAR,1970);
			calendar.set(Calendar.MONTH,Calendar.JANUARY);
			calendar.set(Calendar.DATE,1);
			calendar.set(Calendar.HOUR,9);
			calendar.set(Calendar.MINUTE,0);
	
			if (record != null) {							
				parametersRecord = new String(record);
				// Reads one base-36 character. For example, "a" gives language index 10.
				languageIndex = Integer.parseInt(TextUtil.substring(parametersRecord,0, 1), 36);
				// Each "HH:MM" slot is read as hour digits at its start and minute digits 3
				// characters later. For the first slot at offset 1, that is characters 1-2 and
				// 4-5.
				calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(TextUtil.substring(parametersRecord,1, 2)));
				calendar.set(Calendar.MINUTE,Integer.parseInt(TextUtil.substring(parametersRecord,4, 2)));
				// An existing field is reused and only its date is replaced.
				if (startTime1Field == null) {
					startTime1Field = new DateField("Default " + Messages.get("StartTime1"), DateField.TIME);
				}
				startTime1Field.setDate(calendar.getTime());
				
				calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(TextUtil.substring(parametersRecord,6, 2)));
				calendar.set(Calendar.MINUTE,Integer.parseInt(TextUtil.substring(parametersRecord,9, 2)));
				if (endTime1Field == null) {
					endTime1Field = new DateField("Default " + Messages.get("EndTime1"), DateField.TIME);
				}
				endTime1Field.setDate(calendar.getTime());
	
				calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(TextUtil.substring(parametersRecord,11, 2)));
				calendar.set(Calendar.MINUTE,Integer.parseInt(TextUtil.substring(parametersRecord,14, 2)));
				if (startTime2Field == null) {
					startTime2Field = new DateField("Default " + Messages.get("StartTime2"), DateField.TIME);
				}
				startTime2Field.setDate(calendar.getTime());
	
				calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(TextUtil.substring(parametersRecord,16, 2)));
				calendar.set(Calendar.MINUTE,Integer.parseInt(TextUtil.substring(parametersRecord,19, 2)));
				if (endTime2Field == null) {
					endTime2Field = new DateField("Default " + Messages.get("EndTime2"), DateField.TIME);
				}
				endTime2Field.setDate(calendar.getTime());
				mailSmtpServer = new String(TextUtil.substring(parametersRecord,21,50).trim());
				mailFrom = new String(TextUtil.substring(parametersRecord,71,50).trim());
				mailTo = new String(TextUtil.substring(parametersRecord,121,50).trim());
				sent = new String(TextUtil.substring(parametersRecord,171,1).trim());
				inputTotalTime = Integer.parseInt(TextUtil.substring(parametersRecord,172,1).trim());
				registerCode = new String(TextUtil.substring(parametersRecord,173,30).trim());
				license = new String(TextUtil.substring(parametersRecord,203,50).trim());
				exportPath = new String(TextUtil.substring(parametersRecord,253,50).trim());
				logLevel = Integer.parseInt(TextUtil.substring(parametersRecord,303,1).trim());
	
				installationDate =  new Date(Long.parseLong(TextUtil.substring(parametersRecord,304,50).trim()));
				smtpUser = new String(TextUtil.substring(parametersRecord,354,50).trim());
				smtpPassword = new String(TextUtil.substring(parametersRecord,404,50).trim());
				exportFileFormat = Integer.parseInt(TextUtil.substring(parametersRecord,454,1).trim());
				// Shorter records from an older layout stop before these fields, so they keep the
				// values set by setDefaultParameters. For example, a 455-character record leaves
				// hoursPerDay at 8.
				if (parametersRecord.length() > 455) {
					hoursPerDay = Integer.parseInt(TextUtil.substring(parametersRecord,455,2).trim());
				}
				if (parametersRecord.length() > 457) {
					rapidAccess = Integer.parseInt(TextUtil.substring(parametersRecord,457,1).trim());
				}
				if (parametersRecord.length() > 458) {
					taskInputMode = Integer.parseInt(TextUtil.substring(parametersRecord,458,1).trim());
				}
				if (parametersRecord.length() > 459) {
					userName = new String(TextUtil.substring(parametersRecord,459,50).trim());
					webPassword = new String(TextUtil.substring(parametersRecord,509,15).trim());
					sentWay = Integer.parseInt(TextUtil.substring(parametersRecord,524,1).trim());
					// Only "1" turns the flag on. Any other digit leaves it off.
					if (Integer.parseInt(TextUtil.substring(parametersRecord,525,1).trim()) == 1)  {
						automaticHoursAdjust = true;
					} else {
						automaticHoursAdjust = false;
					}
				}
				Logger.debug("splitBytesRecord.prima di verifyLicense");
				// registered is not stored, so the stored licence is checked again against the
				// loaded registration code on every load.
				this.verifyLicense(null);
				Logger.debug("splitBytesRecord.dopo verifyLicense");
				// The loaded language and log level take effect here, replacing the ones
				// setDefaultParameters applied.
				Messages.setLanguage(languages[languageIndex]);
				Logger.setLevel(logLevel);
				toString().getBytes();
				if (startTime1Field != null) {
					Logger.debug("TimeStart1:" +TextUtil.formatTime(startTime1Field.getDate()));
				}
				if (endTime1Field != null) {
					Logger.debug("TimeEnd1:" +TextUtil.formatTime(endTime1Field.getDate()));
				}
				if (startTime2Field != null) {
					Logger.debug("TimeStart2:" +TextUtil.formatTime(startTime2Field.getDate()));
				}
				if (endTime2Field != null) {
					Logger.debug("TimeEnd2:" +TextUtil.formatTime(endTime2Field.getDate()));
				}
				Logger.debug("MailSmtpServer:" + mailSmtpServer);
				Logger.debug("MailFrom:" + mailFrom);
				Logger.debug("MailTo:" + mailTo);
				Logger.debug("Sended:" + sent);
				Logger.debug("InputTotalTime:" + inputTotalTime);
				Logger.debug("RegisterCode:" + registerCode);
				Logger.debug("License:" + license);
				Logger.debug("PercorsoExport:" + exportPath);
				Logger.debug("LogLevel:" + Logger.levelNames[logLevel]);
				Logger.debug("ExportFileFormat:" + exportFileFormat);
				Logger.debug("HoursPerDay:" + hoursPerDay);
	
				Logger.debug("splitBytesRecord.fine");
			} else {
				 throw new Exception("Parameters not inizialized");
			}
		} catch (Throwable ex) {
			Logger.showError("splitBytesRecord.Errore:" + ex.toString());
			throw ex;	
		}
	}

	/**
	 * Returns 0 on success. The other codes are: 1 when writing fails, 2 or 3 when closing fails,
	 * 4 when the store is missing and 5 for other opening errors.
	 */
	public final int saveParameters() {
		try {
			recordStore = RecordStore.openRecordStore("Parameters3",true);
			try {
				// Overwrites record 1, the record created on the first run, with the current
				// state.
				recordStore.setRecord(1, this.toString().getBytes(), 0, this.toString().getBytes().length);
			} catch	(RecordStoreException e) {
				return 1;
			}

			try	{
				recordStore.closeRecordStore();
			} catch	(RecordStoreNotOpenException e)	{
				return 2;
			} catch	(RecordStoreException e) {
				return 3;
			}
		} catch	(RecordStoreNotFoundException rsnfe) {
			return 4;
		} catch	(RecordStoreException e) {
			return 5;
		}
		return 0;
	}
	
	private void setTimeStartEnd() {
		Logger.debug("setTimeStartEnd.ingresso");
		// The times are set on 1 January 1970 with 12-hour HOUR plus AM_PM. This gives 9:00 AM,
		// 1:00 PM, 2:00 PM and 6:00 PM, the same times as the "09:00", "13:00", "14:00" and
		// "18:00" fallbacks in toString.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR,1970);
		calendar.set(Calendar.MONTH,Calendar.JANUARY);
		calendar.set(Calendar.DATE,1);
		calendar.set(Calendar.HOUR,9);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.AM_PM,Calendar.AM);
		startTime1Field = new DateField("Default " + Messages.get("StartTime1"), DateField.TIME);
		startTime1Field.setDate(calendar.getTime());

		// Calendar fields not set again here keep their earlier values, so each later time changes
		// only the hour, minute and AM/PM.
		calendar.set(Calendar.HOUR,1);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.AM_PM,Calendar.PM);
		endTime1Field = new DateField("Default " + Messages.get("EndTime1"), DateField.TIME);
		endTime1Field.setDate(calendar.getTime());

		calendar.set(Calendar.HOUR,2);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.AM_PM,Calendar.PM);
		startTime2Field = new DateField("Default " + Messages.get("StartTime2"), DateField.TIME);
		startTime2Field.setDate(calendar.getTime());

		calendar.set(Calendar.HOUR,6);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.AM_PM,Calendar.PM);
		endTime2Field = new DateField("Default " + Messages.get("EndTime2"),
				DateField.TIME);
		endTime2Field.setDate(calendar.getTime());
		Logger.debug("setTimeStartEnd.uscita");
	}
}
