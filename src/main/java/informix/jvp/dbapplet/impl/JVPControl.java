package informix.jvp.dbapplet.impl;

import informix.jvp.JVP;
import informix.jvp.impl.TraceableImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Control port (JVP.monitor.port + vpid, already added by the caller). Serves one client at a
 * time: each line in the JVP.trace.settings form (zone=level,zone=level) sets those zones, and
 * every line, an empty one too, is answered with the zone table.
 */
public class JVPControl extends Thread
{
    private ServerSocket server;

    public JVPControl(int port)
    {
        try {
            server = new ServerSocket(port);
        } catch (Exception e) {
            JVP.log.log("JVP control port " + port + " cannot be opened: " + e);
        }
    }

    public void run()
    {
        while (server != null)
        {
            try {
                Socket s = server.accept();
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    String line;
                    while ((line = in.readLine()) != null)
                    {
                        if (line.trim().length() > 0)
                            TraceableImpl.zoneTabInit(line.trim());
                        out.println(JVP.traceable.toString());
                    }
                } finally {
                    s.close();
                }
            } catch (Exception e) {
                JVP.log.log("JVP control port: " + e);
            }
        }
    }
}
