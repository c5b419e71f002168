/*
 * A daemon thread whose run only sleeps in a loop; its synchronized putString overloads keep the
 * latest string or buffer and echo it to JVP.log, always returning 1.
 */
package informix.jvp.impl;

import informix.jvp.JVP;

public class StringManager extends Thread{
	private ThreadGroup threadgroup;
	private Thread readerThread = null;
	private StringBuffer line;
	private String mess;

	StringManager(ThreadGroup tg){
		super(tg, "String Manager Thread");
		threadgroup = tg;
		setDaemon(true);
	}

	public void run(){
		JVP.log.log("running StringManager");
		while (true){
			try{
				this.sleep(120);
			}
			catch (InterruptedException e){ }
		}
	}

	
	public synchronized int putString(String mess){
		this.mess = mess;
		
		
		JVP.log.log("StringManager: " + mess);
		return 1;
	}


	public synchronized int putString(StringBuffer line){
		this.line = line;
		
		
		JVP.log.log("StringManager: " + line);
		return 1;
	}
}
