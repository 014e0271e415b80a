package pl.galrirex.smsreader;

/**
 * Holds only what the app reads: the name of the file in the app's folder where parameter data
 * received by SMS is kept, one "[key]value..." record per line (read by
 * DownloadFieldDataFromServerMechanism). Reading SMS is a PRO feature; nothing starts a service.
 */
public class SMSReaderService {

    public static final String FILENAME_WITH_PARAMETRS_FROM_SMS = "parameters_from_sms.lpm";
}
