package informix.jvp.impl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Tails a file. Every line goes to the StringManager, then the thread polls every 2 seconds until
 * the file grows and resumes at the saved offset.
 */
public class StringReader extends Thread {

	private ThreadGroup threadgroup = null;
	private Thread readerThread = null;
	private StringManager linemgr = null;
	private RandomAccessFile fd = null;
	private String line;
	private String logFile = null;

	StringReader(ThreadGroup tg, String logFile){
		super(tg, "Reader Thread");
		threadgroup = tg;
		this.logFile = logFile;
		try{
			fd = new RandomAccessFile(logFile, "r");
		}
		catch (FileNotFoundException fnfE){
			String msg = fnfE.getMessage();
			System.out.println("Got FileNotFoundException: " + msg);
		}
		catch (IOException ioE){
			System.out.println("Got IOException");
		}
	}

	public void run(){ 

		
		while(true){
			try{
				// A file missing until now is waited for, then read from its start.
				if (fd == null) {
					sleep(2000);
					fd = new RandomAccessFile(logFile, "r");
				}
				System.out.println("\t------- start reader ------");
				// read out all the lines in the file
				while((line = fd.readLine()) != null){
					// linemgr must be set through setStringManager before the thread starts.
					linemgr.putString(line);

				}
				System.out.println("\t------- end reader ------");

				// remember the length
				long offset = fd.getFilePointer();
				long length = offset;
				// wait until the file grows (if ever)
				while(length <= offset){
					sleep(2000);
					// The file is reopened on each poll, so a replaced file is picked up; a
					// missing one is polled for again, and a shorter one is read from its start.
					fd.close();
					try {
						fd = new RandomAccessFile(logFile, "r");
					}
					catch (FileNotFoundException fnfE) {
						String msg = fnfE.getMessage();
						System.out.println("Got FileNotFoundException: " + msg);
						continue;
					}
					catch (IOException ioE) {

					}
					length = fd.length();
					if (length < offset)
						offset = 0;
				}
				// resume reading at the remembered offset
				fd.seek(offset);

			}

			catch (InterruptedException ie){

			}
			catch (NullPointerException npE){

			}
			catch (IOException e2){

			}
		}
	}

    public void setStringManager(StringManager lmgr){

	    linemgr = lmgr;

    }

}
