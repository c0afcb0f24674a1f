/*
 * Polls a device on the applet's code-base host over TCP for per-port packet counters and draws
 * them, either as a scrolling line chart of one port's history or as grouped bar charts of every
 * active port in a group. init reads the applet parameters, works out port index ranges and sizes
 * the data arrays. start resets the data and launches run on a new thread. Each pass of run calls
 * getEtherDeviceTrafficeLoad, copies the chosen counter category into data1, data2 and data3,
 * requests a repaint, sleeps and moves the sample window. paint runs on the AWT thread and reads
 * those arrays together with the portactive mask and ErrorFlags that the fetch sets. stop ends the
 * loop and drops the arrays and Host, so the next start runs init again.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The applet is its own Runnable: start hands this object to a Thread, so run and paint share
 * every field below with no locking beyond the volatile flags.
 */
public class ShowSwitchGraph  extends Applet implements Runnable {
    /**
     * Counts the one-second error sleeps in run. paint draws the error message when the count
     * reaches 3 and then sets it back to 0, and a normal five-second sleep also clears it.
     */
    public int Graph_Retry_Time;

    /**
     * Pixel distance between successive samples and between vertical grid lines on the line chart.
     * With a plot 430 pixels wide, (StopX-StartX)/INTERVAL gives 86 samples per window.
     */
    static final int  INTERVAL  =  5;
    /**
     * Capacity of the single-port history row. When StopIndex reaches MAX_DATA-1, run calls reset
     * and the history starts again from sample 0.
     */
    static final int  MAX_DATA  =  100000;
    /**
     * TCP port on the code-base host that getEtherDeviceTrafficeLoad connects to on every poll.
     */
    static final int  SEND_PORT  =  4001;

    /**
     * Chooses Host6 over Host when the socket is opened. setupConnect sets it to true whenever the
     * first lookup of the host name fails.
     */
    boolean v6Flag = false;

    /**
     * Number of data rows in a group view: the port count of the mega, giga or trunk group that
     * Port selects.
     */
    private int PORT_NUM =  0;

    ShowSwitchGraph theApp;
    volatile Thread theGraph = null;

    /**
     * Half-open ranges [Start, Stop) over the overall port index 0..AllPorts-1. paint uses the
     * mega and giga ranges to sort the set bits of portactive into groups, and FirstPortIsGiga
     * decides which group comes first.
     */
    private  int  MegaStartInd  =  0;
    private  int  MegaStopInd  =  0;

    private  int  GigaStartInd  =  0;
    private  int  GigaStopInd  =  0;

    private  int  TrunkStartInd  =  0;
    private  int  TrunkStopInd  =  0;

    /**
     * Port counts from the applet parameters. AllPorts is their sum and sizes the name and label
     * arrays as well as run's counter table.
     */
    private  int  AllPorts;
    private  int  AllMegaPorts;
    private  int  AllGigaPorts;
    private  int  AllTrunkPorts;

    /**
     * 1 means the giga ports take the first indexes and the mega ports follow them. Any other
     * value puts mega first. This changes both the ranges set in init and the row offsets paint
     * subtracts.
     */
    private  int  FirstPortIsGiga;

    /**
     * Codes for Port that lie past every real port index, set in init to AllPorts+1 through
     * AllPorts+4. For example, with 24 mega, 2 giga and 0 trunk ports, AllPorts is 26 and
     * ShowMegaPorts is 28.
     */
    private  int  ShowAllPorts  =  0;
    private  int  ShowMegaPorts  =  0;
    private  int  ShowGigaPorts  =  0;
    private  int  ShowTrunkPorts  =  0;

    /**
     * Applet size, read once in setupWindow. It fixes the offscreen image size and the right and
     * bottom edges of the plot.
     */
    private  int  Width;
    private  int  Height;

    /**
     * Plot rectangle in pixels. The left 70 pixels hold the y labels, the top 35 hold the title
     * and axis name, and the 20 below StopY hold the x labels and legend.
     */
    private  int  StartX;
    private  int  StartY;
    private  int  StopX;
    private  int  StopY;

    /**
     * The three series drawn in light blue, red and orange. Group views use [row within group][0]
     * for the latest value of each port. Single-port views use [0][sample] for a history of up to
     * MAX_DATA samples.
     */
    private  int[][]  data1;
    private  int[][]  data2;
    private  int[][]  data3;

    /**
     * Samples [StartIndex, StopIndex) of the single-port row are drawn. In group views StopIndex
     * is 0 until the first poll completes and 1 after that, and paint and run use it as a "data
     * present" flag.
     */
    private  int  StartIndex  =  0;
    private  int  StopIndex  =  0;

      /**
       * Double buffer: paint draws the whole chart here and then copies it to the screen in one
       * drawImage call.
       */
      Image offscreenImage;
      Graphics offscreenGraphics;

    /**
     * Top of the y scale, recomputed on every paint from the values currently shown.
     */
    private  int MaxPacketNum;

    private  String Title;
    private  String Axis_X;
    private  String Axis_X_Port;

    private  String Axis_X_Unicast;
    private  String Axis_X_Multicast;
    private  String Axis_X_Broadcast;

    private  String Axis_X_TxError;
    private  String Axis_X_RxError;

    private  String Axis_Y;

    /**
     * Values of the Style parameter. Only BAR_STYLE selects bar charts; paint's switch sends any
     * other value to the line chart.
     */
    static final  int LINE_STYLE  =  0;
    static final  int BAR_STYLE  =  1;

    private  int Style;
    /**
     * 0 plots the sum of the first two counter triples, 1 the first triple, 2 the second and 3 the
     * third. Values below 3 label the legend with the unicast, multicast and broadcast names, and
     * 3 uses the Tx and Rx error names.
     */
    private  int PacketCategory;

    /**
     * Bit mask from the tail of the last good reply. Bit i set means overall port index i is shown
     * in the bar chart. paint rebuilds the active-port lists from it on every call.
     */
    private  int portactive  =  0;

    /**
     * PortName holds the names from parameters PortName0 onward, indexed by overall port index.
     * ActivatePortName is scratch space for the labels of the ports currently drawn.
     */
    private  String[] PortName;
    private  String[] ActivatePortName;

    /**
     * Overall port indexes whose portactive bit is set, in ascending order, filled from slot 0 by
     * paint. The Exist_ counts below give how many slots are in use.
     */
    private  int[] ActivateMegaPort;
    private  int[] ActivateGigaPort;
    private  int[] ActivateTrunkPort;

    private  int Exist_PORT_MEGA_NUM  =  0;
    private  int Exist_PORT_GIGA_NUM  =  0;
    private  int Exist_PORT_TRUNK_NUM  =  0;

    /**
     * Either a single overall port index (any value below ShowAllPorts) or one of the group codes.
     * It is sent to the device as-is and chooses both the data layout and the chart drawn.
     */
    private  int Port;
    /**
     * Address from setupConnect. Host is used when v6Flag is false and Host6 when it is true.
     */
    InetAddress Host = null;
    Inet6Address Host6 = null;

    private Font ErrorFontStyle;

    /**
     * Set when a poll throws an IOException and cleared by the next good reply. While it is set,
     * paint leaves the previous image in place except on the third retry, when it draws ErrorMsg.
     */
    private  boolean ErrorFlags = false;
    private  String ErrorMsg = "Connecting...";

    /**
     * Volatile so that the 0 written by stop on another thread is seen by the loop test in run.
     */
    private  volatile int ThreadFlag;


      /**
       * Reads every parameter before any drawing. setupWindow must run first because it reads the
       * applet size, and setupConnect reads the code base. Integer.parseInt throws
       * NumberFormatException when a numeric parameter is missing.
       */
      public void init() {

         theApp = this;
         setupWindow();
         setupConnect();

         Title = getParameter("Title");

         Axis_X = getParameter("Axis_X");
         Axis_X_Port = getParameter("Axis_X_Port");

         Axis_X_Unicast = getParameter("Axis_X_Unicast");
         Axis_X_Multicast = getParameter("Axis_X_Multicast");
         Axis_X_Broadcast = getParameter("Axis_X_Broadcast");

         Axis_X_TxError = getParameter("Axis_X_TxError");
         Axis_X_RxError = getParameter("Axis_X_RxError");

         Axis_Y = getParameter("Axis_Y");

         // Style, PacketCategory and Port are parsed as ints. Their meaning is fixed by the
         // constants and codes described on the fields above.
         Style = Integer.parseInt(getParameter("Style"));
         PacketCategory = Integer.parseInt(getParameter("PacketCategory"));

         Port = Integer.parseInt(getParameter("Port"));

         AllMegaPorts  = Integer.parseInt(getParameter("AllMegaPortNums"));
         AllGigaPorts  = Integer.parseInt(getParameter("AllGigaPortNums"));
         AllTrunkPorts  = Integer.parseInt(getParameter("AllTrunkPortNums"));

         // Example: 24 mega, 2 giga and 0 trunk ports give AllPorts 26, so PortName and
         // ActivatePortName have 26 slots and run's counter table has 26*9 = 234 ints.
         AllPorts  =  AllMegaPorts  +  AllGigaPorts  +  AllTrunkPorts;

         FirstPortIsGiga = Integer.parseInt(getParameter("FirstPortIsGiga"));

         // Example with giga first, 2 giga and 24 mega ports: giga covers indexes [0,2) and mega
         // covers [2,26). With mega first, mega covers [0,24) and giga covers [24,26).
         if (FirstPortIsGiga == 1) {
                MegaStartInd  =  AllGigaPorts;
                MegaStopInd  =  AllMegaPorts  +  AllGigaPorts;

                GigaStartInd  =  0;
                GigaStopInd  =  AllGigaPorts;

                TrunkStartInd  =  AllMegaPorts  +  AllGigaPorts  +  1;
                TrunkStopInd  =  AllMegaPorts  +  AllGigaPorts  +  AllTrunkPorts;
         }
         else {
                MegaStartInd  =  0;
                MegaStopInd  =  AllMegaPorts;

                GigaStartInd  =  AllMegaPorts;
                GigaStopInd  =  AllMegaPorts  +  AllGigaPorts;

                TrunkStartInd  =  AllMegaPorts  +  AllGigaPorts  +  1;
                TrunkStopInd  =  AllMegaPorts  +  AllGigaPorts  +  AllTrunkPorts;
         }

         // Group codes sit just past the real indexes so that a plain index test (Port <
         // ShowAllPorts) separates the single-port view from the group views.
         ShowAllPorts  =  AllPorts  +  1;
         ShowMegaPorts  =  AllPorts  +  2;
         ShowGigaPorts  =  AllPorts  +  3;
         ShowTrunkPorts  =  AllPorts  +  4;

         // Arrays for the active-port lists get one slot per port in their group, because at most
         // that many bits can be set in a group's range.
         ActivatePortName  =  new String[AllPorts];

         ActivateMegaPort  =  new int[AllMegaPorts];
         ActivateGigaPort  =  new int[AllGigaPorts];
         ActivateTrunkPort  =  new int[AllTrunkPorts];

         PortName  =  new String[AllPorts];

         int  i  =  0;

         // Parameters PortName0..PortName(AllPorts-1) are read. A missing parameter leaves its
         // slot null.
         for (i  =  0; i  < AllPorts ; i++) {
              String keyString  =  "PortName"  +  String.valueOf(i);
              PortName[i]  =  getParameter(keyString);
         }
//                      one port            all mega port        all giga port        all trunk port
         if ((Port  ==  ShowMegaPorts)  ||  (Port  ==  ShowGigaPorts)  ||  (Port  ==  ShowTrunkPorts)) {
                // Group view: one data row per port in the group, each with a single column for
                // the value of the latest poll.
                if (Port  ==  ShowMegaPorts) {
                       PORT_NUM =  AllMegaPorts;
                }
                else if (Port  ==  ShowGigaPorts) {
                       PORT_NUM =  AllGigaPorts;
                }
                else if (Port  ==  ShowTrunkPorts) {
                       PORT_NUM =  AllTrunkPorts;
                }

                data1  =  new int[PORT_NUM][1];
                data2  =  new int[PORT_NUM][1];
                data3  =  new int[PORT_NUM][1];

                StopIndex  =  0;
                StartIndex  =  0;
        }
        else {
                // Single-port view: one row long enough for MAX_DATA samples. Port equal to
                // ShowAllPorts also takes this branch, although run fetches nothing for that
                // value.
                data1  =  new int[1][MAX_DATA];
                data2  =  new int[1][MAX_DATA];
                data3  =  new int[1][MAX_DATA];
        }

      }

      /**
       * Sets the background to the same colour paint uses to clear the image, then derives the
       * plot bounds and creates the offscreen buffer. It must run after the applet has its size,
       * because every bound comes from getSize.
       */
      private void setupWindow() {
	  setBackground(new Color(204, 230, 230));

          Width  =  getSize().width;
          Height  =  getSize().height;

          // Fixed margins: 70 pixels on the left for y labels and 35 on top for the title. StopY
          // leaves 20 pixels at the bottom for the x labels and legend.
          StartX  =  70;
          StartY  =  35;

          StopX  =  Width;
          StopY  =  Height  -  20;

          // The buffer is created once at the initial size, so the chart does not follow a later
          // resize of the applet.
          offscreenImage  =  createImage(Width, Height);
          offscreenGraphics  =  offscreenImage.getGraphics();

          ErrorFontStyle = new Font("Times New Roman",Font.PLAIN,16);
      }

      private void setupConnect() {
            String codebase  =  getCodeBase().toString();
            // Skips past the scheme's "//". The following substring stops at the first "/", so the
            // host keeps any ":port" suffix.
            String hostpath  =  codebase.substring(codebase.indexOf("//")  +  2);
            String cgihost  =  hostpath.substring(0,hostpath.indexOf("/"));

            // A successful lookup selects the IPv4 path in the fetch.
            try {
                Host = InetAddress.getByName(cgihost);
                v6Flag = false;
            }
            catch(UnknownHostException e) {
                System.out.println("Error : "  +  e.toString());

                // i is 0 when there is no "[", and the whole host is kept.
                int i =  cgihost.indexOf( "[" ) + 1;
                // Removes the surrounding brackets of an IPv6 literal such as "[::1]" before the
                // second lookup.
                if(i != 0){
                    cgihost =  cgihost.substring( i );
                    cgihost =  cgihost.substring( 0 , cgihost.indexOf("]") );
                }

                try {
                    Host6 =  (Inet6Address)Inet6Address.getByName(cgihost);
                }
                catch(UnknownHostException e1) {
                    System.out.println("Error : "  +  e1.toString());
                }

                // v6Flag becomes true after any failed first lookup, whether or not the IPv6
                // lookup succeeded.
                v6Flag = true;
            }
      }

      /**
       * Empties the sample window and zeroes every stored value. start calls it, run calls it when
       * the history is full, and the fetch calls it when recovering from an error, so old samples
       * never join new ones.
       */
      public void reset() {
              StartIndex  =  0;
              StopIndex  =  0;

              if ((Port  ==  ShowMegaPorts)  ||  (Port  ==  ShowGigaPorts)  ||  (Port  ==  ShowTrunkPorts)) {
                     if (Port  ==  ShowMegaPorts) {
                            PORT_NUM =  AllMegaPorts;
                     }
                     else if (Port  ==  ShowGigaPorts) {
                            PORT_NUM =  AllGigaPorts;
                     }
                     else if (Port  ==  ShowTrunkPorts) {
                            PORT_NUM =  AllTrunkPorts;
                     }

                     // The active-port lists are zeroed here; paint refills them from portactive
                     // on its next call in any case.
                     for (int i  =  0; i  <  AllMegaPorts; i++) {
                            ActivateMegaPort[i]  =  0;
                     }
                     for (int i  =  0; i  <  AllGigaPorts; i++) {
                            ActivateGigaPort[i]  =  0;
                     }
                     for (int i  =  0; i  <  AllTrunkPorts; i++) {
                            ActivateTrunkPort[i]  =  0;
                     }

                     // Zeroes the single column of every group row. PORT_NUM was just recomputed,
                     // so it matches the row count allocated by init.
                     for (int i  =  0; i  <  PORT_NUM; i++) {
                            for (int j  =  0; j  <  1; j++) {
                                   data1[i][j]  =  0;
                                   data2[i][j]  =  0;
                                   data3[i][j]  =  0;
                            }
                     }

              }
              else {
                   // Single-port view: clears the whole MAX_DATA history row, not only the part
                   // drawn.
                   for(int i  =  0;  i  <  MAX_DATA; i++) {
                        data1[0][i]  =  0;
                        data2[0][i]  =  0;
                        data3[0][i]  =  0;
                   }
              }
      }

      /**
       * Applet entry point each time the page shows the applet. It restarts data collection,
       * reinitialising first if stop has released the arrays.
       */
      public void start() {
          // stop() dropped the data arrays and Host: a start after it sets them up again.
          if (data1  ==  null) {
              init();
          }
	  // Reset runs before the thread starts, so the first pass writes sample 0 into a cleared
	  // history.
	  reset();

	  // A new polling thread is created only when none is recorded. ThreadFlag is set after
	  // theGraph.start(), which is why run sets it as well.
	  if (theGraph == null) {
              theGraph = new Thread(this);
              theGraph.start();

              ThreadFlag  =  1;
          }
      }

      /**
       * Polling loop that runs until stop() clears ThreadFlag or theGraph is another thread. Each
       * pass fetches counters, stores them, repaints, sleeps and then advances the sample window.
       */
      public void run() {
          int[] pingtbl;
          int i;

          // Nine ints per port, sized for all ports, so any single group fits. Example: AllPorts
          // 26 gives 234 ints.
          pingtbl = new int[9*AllPorts];

          // Set here as well, so the loop test below passes even when the new thread reaches it
          // before start has written 1.
          ThreadFlag  =  1;

          // The loop ends when stop writes 0 to ThreadFlag or replaces theGraph. A pass already in
          // progress finishes its sleep first.
          while((ThreadFlag  ==  1)  &&  (theGraph  ==  Thread.currentThread())) {
             // Group view: reply record i goes to data row i, so rows follow the order in which
             // the device lists the group's ports.
             if (Port  ==  ShowMegaPorts) {
                    getEtherDeviceTrafficeLoad(ShowMegaPorts,pingtbl);

                    for(i  =  0 ;i  <  AllMegaPorts;i++) {
                            switch(PacketCategory) {
                            case 0 :  // All
                                   // Category 0 adds slot 0 to slot 3, slot 1 to slot 4 and slot 2
                                   // to slot 5. Example: slot 0 = 5 and slot 3 = 7 store 12 in
                                   // data1.
                                   data1[i][0] =  pingtbl[0 + i*9] + pingtbl[3 + i*9];
                                   data2[i][0] =  pingtbl[1 + i*9] + pingtbl[4 + i*9];
                                   data3[i][0] =  pingtbl[2 + i*9] + pingtbl[5 + i*9];
                                   break;

                            case 1 :
                                   data1[i][0] =  pingtbl[0 + i*9];
                                   data2[i][0] =  pingtbl[1 + i*9];
                                   data3[i][0] =  pingtbl[2 + i*9];
                                   break;

                            case 2 :
                                   data1[i][0] =  pingtbl[3 + i*9];
                                   data2[i][0] =  pingtbl[4 + i*9];
                                   data3[i][0] =  pingtbl[5 + i*9];
                                   break;

                            case 3 :  // Err
                                   data1[i][0] =  pingtbl[6 + i*9];
                                   data2[i][0] =  pingtbl[7 + i*9];
                                   data3[i][0] =  pingtbl[8 + i*9];
                                   break;

                            }
                    }
            }
            else if (Port  ==  ShowGigaPorts) {
                    getEtherDeviceTrafficeLoad(ShowGigaPorts,pingtbl);

                    for(i  =  0 ;i  <  AllGigaPorts;i++) {
                            switch(PacketCategory) {
                            case 0 :  // All
                                   data1[i][0] =  pingtbl[0 + i*9] + pingtbl[3 + i*9];
                                   data2[i][0] =  pingtbl[1 + i*9] + pingtbl[4 + i*9];
                                   data3[i][0] =  pingtbl[2 + i*9] + pingtbl[5 + i*9];
                                   break;

                            case 1 :
                                   data1[i][0] =  pingtbl[0 + i*9];
                                   data2[i][0] =  pingtbl[1 + i*9];
                                   data3[i][0] =  pingtbl[2 + i*9];
                                   break;

                            case 2 :
                                   data1[i][0] =  pingtbl[3 + i*9];
                                   data2[i][0] =  pingtbl[4 + i*9];
                                   data3[i][0] =  pingtbl[5 + i*9];
                                   break;

                            case 3 : // Err
                                   data1[i][0] =  pingtbl[6 + i*9];
                                   data2[i][0] =  pingtbl[7 + i*9];
                                   data3[i][0] =  pingtbl[8 + i*9];
                                   break;

                            }
                    }
            }
            else if (Port  ==  ShowTrunkPorts) {
                    getEtherDeviceTrafficeLoad(ShowTrunkPorts,pingtbl);

                    for(i  =  0 ;i  <  AllTrunkPorts;i++) {
                            switch(PacketCategory) {
                            case 0 :  // All
                                   data1[i][0] =  pingtbl[0 + i*9] + pingtbl[3 + i*9];
                                   data2[i][0] =  pingtbl[1 + i*9] + pingtbl[4 + i*9];
                                   data3[i][0] =  pingtbl[2 + i*9] + pingtbl[5 + i*9];
                                   break;

                            case 1 :
                                   data1[i][0] =  pingtbl[0 + i*9];
                                   data2[i][0] =  pingtbl[1 + i*9];
                                   data3[i][0] =  pingtbl[2 + i*9];
                                   break;

                            case 2 :
                                   data1[i][0] =  pingtbl[3 + i*9];
                                   data2[i][0] =  pingtbl[4 + i*9];
                                   data3[i][0] =  pingtbl[5 + i*9];
                                   break;

                            case 3 : // Err
                                   data1[i][0] =  pingtbl[6 + i*9];
                                   data2[i][0] =  pingtbl[7 + i*9];
                                   data3[i][0] =  pingtbl[8 + i*9];
                                   break;

                            }
                    }
            }
            else if (Port  <  ShowAllPorts) {
                   // Single-port view: the reply has one record, so only slots 0-8 are read, and
                   // the sample is written at StopIndex while earlier samples stay in place. On a
                   // failed fetch pingtbl still holds the previous pass's values, so those are
                   // stored again.
                   getEtherDeviceTrafficeLoad(Port,pingtbl);

                   switch(PacketCategory) {
                   case 0 :  // All
                           data1[0][StopIndex] =  pingtbl[0] + pingtbl[3];
                           data2[0][StopIndex] =  pingtbl[1] + pingtbl[4];
                           data3[0][StopIndex] =  pingtbl[2] + pingtbl[5];
                           break;

                   case 1 :
                           data1[0][StopIndex] =  pingtbl[0];
                           data2[0][StopIndex] =  pingtbl[1];
                           data3[0][StopIndex] =  pingtbl[2];
                           break;

                   case 2 :
                           data1[0][StopIndex] =  pingtbl[3];
                           data2[0][StopIndex] =  pingtbl[4];
                           data3[0][StopIndex] =  pingtbl[5];
                           break;

                   case 3 :  // Err
                           data1[0][StopIndex] =  pingtbl[6];
                           data2[0][StopIndex] =  pingtbl[7];
                           data3[0][StopIndex] =  pingtbl[8];
                           break;

                   }
            }

            // Only queues a repaint; paint later runs on the AWT thread and reads the arrays this
            // pass just filled.
            repaint();

            try {
               // Group view sleep: 100 ms before the first sample so the bars appear quickly, 1 s
               // while polls fail (counting retries), otherwise 5 s with the retry count cleared.
               if ((Port  ==  ShowMegaPorts)  ||  (Port  ==  ShowGigaPorts)  ||  (Port  ==  ShowTrunkPorts)) {
                      if ((StopIndex  ==  0)  &  (!ErrorFlags)) {
                      Thread.sleep(1000/10);
                      }
                      else if (ErrorFlags) {
                          Thread.sleep(1000);
                          Graph_Retry_Time++;
                      }
                      else {
                      Thread.sleep(5000);
                      Graph_Retry_Time = 0;
                      }

              }
              else {
                      // Single-port view: the first three passes (StopIndex 0, 1 and 2) use the
                      // short sleep, so the line chart has a segment to draw almost at once.
                      if ((StopIndex  <=  2)  &  (!ErrorFlags)) {
                      Thread.sleep(1000/10);
                      }
                      else if (ErrorFlags) {
                          Thread.sleep(1000);
                          Graph_Retry_Time++;
                      }
                      else {
                      Thread.sleep(5000);
                      Graph_Retry_Time = 0;
                      }
              }
            }
            catch (InterruptedException e) {
              // An interrupted sleep is only logged. The loop then advances the window and polls
              // again.
              System.out.println("Error : "  +  e.toString());
            }

              // Group views move StopIndex from 0 to 1 once. That marks data as present for paint
              // and switches the loop to the five-second cadence.
              if ((Port  ==  ShowMegaPorts)  ||  (Port  ==  ShowGigaPorts)  ||  (Port  ==  ShowTrunkPorts)) {
                if (StopIndex  ==  0) {
                  StopIndex  =  1;
                }
              }
              else {
                // Single-port window: StopIndex grows until the window holds
                // (StopX-StartX)/INTERVAL samples, then both indexes advance so the chart scrolls
                // left. Example: a 500-pixel-wide applet holds 86 samples, and from the 87th pass
                // on StartIndex rises by one each pass.
                if (StopIndex  <  MAX_DATA-1) {
                  if (StopIndex  <  (StopX-StartX)/INTERVAL) {
                       StopIndex++;
                  }
                  else {
                       StartIndex++;
                       StopIndex++;
                  }
                }
                else {
                  // When the history row is nearly full, reset clears it and the next pass stores
                  // sample 0 again.
                  reset();
                }
              }
	  }
       }

      /**
       * Stops collection and releases the data. The running pass finishes its sleep and exits
       * because ThreadFlag is 0 and theGraph no longer matches its thread.
       */
      public void stop()
      {
          ThreadFlag  =  0;

	  if(theGraph  !=  null)
	  {
		// Clearing Host together with the arrays leaves start to rebuild both through init, which
		// calls setupConnect again.
		Host  =  null;

                theGraph  =  null;
                // The rows are released first, using the same row count that init allocated for
                // this Port.
                if ((Port  ==  ShowMegaPorts)  ||  (Port  ==  ShowGigaPorts)  ||  (Port  ==  ShowTrunkPorts)) {
                     if (Port  ==  ShowMegaPorts) {
                            PORT_NUM =  AllMegaPorts;
                     }
                     else if (Port  ==  ShowGigaPorts) {
                            PORT_NUM =  AllGigaPorts;
                     }
                     else if (Port  ==  ShowTrunkPorts) {
                            PORT_NUM =  AllTrunkPorts;
                     }

                     for (int i  =  0; i  <  PORT_NUM; i++) {
                            data1[i]  =  null;
                            data2[i]  =  null;
                            data3[i]  =  null;
                     }
                }
                else {
                     data1[0]  =  null;
                     data2[0]  =  null;
                     data3[0]  =  null;
                }

                // data1 being null is the signal start checks before calling init again.
                data1  =  null;
                data2  =  null;
                data3  =  null;
               
          }
      }

      /**
       * Rebuilds the chart in the offscreen image and then blits it.
       */
      public void paint(Graphics g) {
          // gridw is the bar width in pixels, 10 unless fewer than 10 ports are active, and gridw3
          // is the 5-pixel gap around each of the three bars in a port's slot.
          int i,j,k;
          int w;
          int a;
          int gridw = 10;
          int gridw3 = 5;

          // The counts are cleared before the rebuild below, so the active lists reflect only the
          // latest portactive mask.
          Exist_PORT_MEGA_NUM  =  0;
          Exist_PORT_GIGA_NUM  =  0;
          Exist_PORT_TRUNK_NUM  =  0;

              for(i  =  0;i  <  AllPorts;i++) {
                     // Example: portactive 5 (binary 101) with mega first places ports 0 and 2 in
                     // ActivateMegaPort at slots 0 and 1, and Exist_PORT_MEGA_NUM becomes 2.
                     if ((portactive >> i & 1)  ==  1) {
                            if ((i >= MegaStartInd) & (i < MegaStopInd)) {
                                   ActivateMegaPort[Exist_PORT_MEGA_NUM] = i;
                                   Exist_PORT_MEGA_NUM++;
                            }

                            if ((i >= GigaStartInd) & (i < GigaStopInd)) {
                                   ActivateGigaPort[Exist_PORT_GIGA_NUM] = i;
                                   Exist_PORT_GIGA_NUM++;
                            }

                            // Trunk ports are the indexes after every mega and giga port:
                            // [AllMegaPorts+AllGigaPorts, AllPorts).
                            if ((i >= (AllMegaPorts+AllGigaPorts)) & (i < AllMegaPorts+AllGigaPorts+AllTrunkPorts)) {
                                   ActivateTrunkPort[Exist_PORT_TRUNK_NUM] = i;
                                   Exist_PORT_TRUNK_NUM++;
                            }
                     }
              }

          // w and a are the plot's width and height, used below to place the legend and the
          // horizontal grid lines.
          if(Style == BAR_STYLE) {
              w = StopX - StartX;
              a = StopY - StartY;
          }
          else {
              w = StopX - StartX;
              a = StopY - StartY;
          }

          // While polls fail, the image keeps the last chart until the third retry. The image is
          // still copied to the screen at the end of paint.
          if(ErrorFlags) {

            if (Graph_Retry_Time == 3) {
             offscreenGraphics.setColor(new Color(204, 230, 230));
             offscreenGraphics.fillRect(0, 0, Width, Height);

             offscreenGraphics.setFont(ErrorFontStyle);
             FontMetrics fm = offscreenGraphics.getFontMetrics(ErrorFontStyle);
             offscreenGraphics.setColor(Color.red);
             // Centres the text: x is half the width minus half the text width, and y is half the
             // height minus half the font height.
             offscreenGraphics.drawString(ErrorMsg, Width/2 - fm.stringWidth(ErrorMsg)/2, Height/2 - fm.getHeight()/2);

             Graph_Retry_Time = 0;
            }

          }
          else {

          // A full redraw: the whole image is cleared to the background colour and the plot area
          // is filled black before the grid.
          offscreenGraphics.setColor(new Color(204, 230, 230));
          offscreenGraphics.fillRect(0, 0, Width, Height);

          offscreenGraphics.setColor(Color.black);
          if(Style == BAR_STYLE) {
                offscreenGraphics.fillRect(StartX, StartY, StopX - StartX, StopY-StartY);

                offscreenGraphics.setColor(new Color(0,130,66));
                // Four horizontal lines at fifths of the plot height. Example: Height 300 gives
                // StopY 280 and a 245, so a/5 is 49 and the lines fall at y = 231, 182, 133 and
                // 84.
                for(i = 1; i <= 4; i++) {
                    offscreenGraphics.drawLine(StartX,StopY - a/5*i,StopX,StopY - a/5*i);
                }
          }
          else {
                offscreenGraphics.fillRect(StartX, StartY, StopX - StartX, StopY-StartY);

                for(i = 1; i <= 4; i++) {
                    offscreenGraphics.setColor(new Color(0,130,66));
                    offscreenGraphics.drawLine(StartX,StopY - a/5*i,StopX-1,StopY - a/5*i);
                }
          }

          Font fnt = new Font("TimesRoman", Font.BOLD, 12);

          offscreenGraphics.setFont(fnt);
          FontMetrics fm = offscreenGraphics.getFontMetrics(fnt);
          offscreenGraphics.setColor(Color.black);
          // Title is bold and centred across the full applet width, with its baseline at y = 15.
          offscreenGraphics.drawString(Title ,Width/2 - fm.stringWidth(Title)/2, 15);

          fnt = new Font("TimesRoman", Font.PLAIN, 12);

          offscreenGraphics.setFont(fnt);
          fm = offscreenGraphics.getFontMetrics(fnt);
          // The y-axis name is drawn at the far left, 15 pixels above the top of the plot.
          offscreenGraphics.drawString(Axis_Y ,0,StartY-15);

          String s1,s2,s3;

          // The legend texts match the three series colours. The error categories have only two
          // names, so the third legend entry is a single space.
          if (PacketCategory < 3) {
             s1 = Axis_X_Unicast;
             s2 = Axis_X_Multicast;
             s3 = Axis_X_Broadcast;
          }
          else {
             s1 = Axis_X_TxError;
             s2 = Axis_X_RxError;
             s3 = " ";
          }

          // The legend sits under the x labels: the first entry at the left edge, the second
          // centred and the third near the right edge. Bar style shifts the first two entries
          // left.
          if(Style == BAR_STYLE) {
              offscreenGraphics.setColor(new Color(40,148,255));
              offscreenGraphics.drawString(s1,StartX-15,StopY  +  20);

              offscreenGraphics.setColor(Color.red);
              offscreenGraphics.drawString(s2,StartX  +  w/2-fm.stringWidth(s2)/2-20,StopY  +  20);

              offscreenGraphics.setColor(new Color(255,153,0));
              offscreenGraphics.drawString(s3,StartX  +  w-fm.stringWidth(s3)-50  +  5,StopY  +  20);
          }
          else {
              offscreenGraphics.setColor(new Color(40,148,255));
              offscreenGraphics.drawString(s1,StartX-5,StopY  +  20);

              offscreenGraphics.setColor(Color.red);
              offscreenGraphics.drawString(s2,StartX  +  w/2-fm.stringWidth(s2)/2,StopY  +  20);

              offscreenGraphics.setColor(new Color(255,153,0));
              offscreenGraphics.drawString(s3,StartX  +  w-fm.stringWidth(s3)-50  +  5,StopY  +  20);
          }

              offscreenGraphics.setColor(Color.black);
              if(Style == BAR_STYLE) {
                  // Each active port gets a slot diff pixels wide, with its name centred in the
                  // slot just below the plot. Example: a 430-pixel plot and 4 ports give diff 107,
                  // so the centres are at StartX+53, +160, +267 and +374.
                  if(Port  ==  ShowMegaPorts && Exist_PORT_MEGA_NUM > 0) {
                        int diff = 0;

                        diff = (StopX - StartX)/Exist_PORT_MEGA_NUM ;

                        for(i  =  0; i < Exist_PORT_MEGA_NUM; i++) {
                                ActivatePortName[i] =  PortName[ActivateMegaPort[i]] ;
                                offscreenGraphics.drawString(ActivatePortName[i],StartX + diff/2+i*diff-fm.stringWidth(ActivatePortName[i])/2,StopY + 10);
                        }
                        offscreenGraphics.drawString(Axis_X_Port,StartX - 30,StopY + 10);
                  }

                  if(Port  ==  ShowGigaPorts && Exist_PORT_GIGA_NUM > 0) {
                        int diff = 0;

                        try {
                                diff = (StopX - StartX)/Exist_PORT_GIGA_NUM ;
                        }
                        catch(Exception e) {
                                ;
                        }

                        for(i  =  0; i < Exist_PORT_GIGA_NUM; i++) {
                                ActivatePortName[i] =  PortName[ActivateGigaPort[i]] ;
                                offscreenGraphics.drawString(ActivatePortName[i],StartX + diff/2+i*diff-fm.stringWidth(ActivatePortName[i])/2,StopY + 10);
                        }
                        offscreenGraphics.drawString(Axis_X_Port,StartX - 30,StopY + 10);
                  }

                  if(Port  ==  ShowTrunkPorts && Exist_PORT_TRUNK_NUM > 0) {
                        int diff = 0;

                        try {
                                diff = (StopX - StartX)/Exist_PORT_TRUNK_NUM ;
                        }
                        catch(Exception e) {
                                ;
                        }

                        for(i  =  0; i < Exist_PORT_TRUNK_NUM; i++) {
                                ActivatePortName[i] =  PortName[ActivateTrunkPort[i]] ;
                                offscreenGraphics.drawString(ActivatePortName[i],StartX + diff/2+i*diff-fm.stringWidth(ActivatePortName[i])/2,StopY + 10);
                        }
                        offscreenGraphics.drawString(Axis_X_Port,StartX - 30,StopY + 10);
                  }
              }
              else {
                  // The line chart shows a single x-axis name near the right edge instead of port
                  // names.
                  offscreenGraphics.drawString(Axis_X,StopX - 30,StopY  +  20);
              }

              // y converts a packet count into pixels and h is the step between y labels. Both are
              // set for whichever chart is drawn below.
              double y = 0;
              int h = 0;
              switch(Style) {
              default:
                 // Vertical grid lines INTERVAL pixels apart, one per sample slot across the plot.
                 for(i  =  1 ; i <= (StopX-StartX)/INTERVAL ; i++) {
                     offscreenGraphics.setColor(new Color(0,130,66));
                     offscreenGraphics.drawLine(StartX + i*INTERVAL,StartY,StartX + i*INTERVAL,StopY-1);
                 }

                 // The scale uses only the samples in the visible window, so it changes as old
                 // peaks scroll out.
                 MaxPacketNum  =  0;

                 for(i  =  StartIndex; i < StopIndex; i ++) {
                   MaxPacketNum =  MaxPacketNum > data1[0][i] ? MaxPacketNum : data1[0][i];
                   MaxPacketNum =  MaxPacketNum > data2[0][i] ? MaxPacketNum : data2[0][i];
                   MaxPacketNum =  MaxPacketNum > data3[0][i] ? MaxPacketNum : data3[0][i];
                 }

                 // Rounds the maximum up to a multiple of 5, so the five label steps are whole
                 // numbers. Example: 23 gives ceil(4.6)*5 = 25, so h is 5 and the labels read 0,
                 // 5, 10, 15, 20, 25.
                 if(MaxPacketNum >= 10) {
                       MaxPacketNum  =  (int)Math.ceil(MaxPacketNum/5.0) * 5;
                 }

                 // Any maximum from 1 to 9 becomes 10, which gives labels in steps of 2.
                 if(MaxPacketNum < 10 && MaxPacketNum > 0) {
                       MaxPacketNum =  10;
                 }

                 // With nothing above zero, the labels all read 0 and the scale is a fixed 0.9
                 // pixels per packet.
                 if(MaxPacketNum > 0) {
                       y = (double)a/(double)MaxPacketNum;
                       h = MaxPacketNum/5;
                 }
                 else
                 {
                       y =  0.9;
                       h  =  0;
                 }

                 offscreenGraphics.setColor(Color.black);
                 // Six labels (0..5*h) right-aligned against the plot, at the same heights as the
                 // grid lines drawn from a/5*i.
                 for(i = 0; i <= 5; i++) {
                      String s  =  String.valueOf(i*h);
                      offscreenGraphics.drawString(s,StartX - fm.stringWidth(s) - 2 , StopY-a/5*i+fm.getHeight()/2-7);
                 }

                 // At least two samples are needed to draw a segment.
                 if(StopIndex  >  1) {
                        // The line begins at sample StartIndex. Segment k joins samples i-1 and i
                        // across the INTERVAL pixels starting at StartX+k*INTERVAL.
                        for(i  =  StartIndex + 1,k=0; i < StopIndex ; i++,k++) {

                            offscreenGraphics.setColor(new Color(40,148,255));
                            // Each value is drawn y*value pixels above the baseline. Example: a =
                            // 245 and MaxPacketNum 25 give y = 9.8, so a value of 10 sits 98
                            // pixels up.
                            offscreenGraphics.drawLine(StartX + (k)*INTERVAL,StopY-(int)(y*data1[0][i -1]),StartX + (k+1)*INTERVAL,StopY-(int)(y*data1[0][i]));
                            offscreenGraphics.setColor(Color.red);
                            offscreenGraphics.drawLine(StartX + (k)*INTERVAL,StopY-(int)(y*data2[0][i -1]),StartX + (k+1)*INTERVAL,StopY-(int)(y*data2[0][i]));
                            offscreenGraphics.setColor(new Color(255,153,0));
                            offscreenGraphics.drawLine(StartX + (k)*INTERVAL,StopY-(int)(y*data3[0][i -1]),StartX + (k+1)*INTERVAL,StopY-(int)(y*data3[0][i]));

                            offscreenGraphics.setColor(Color.black);
                            // Five x labels d pixels apart. Each shows its pixel offset plus
                            // StartIndex*INTERVAL, so the numbers rise by INTERVAL for each sample
                            // the window has scrolled. Example: d 102 and StartIndex 3 give 15,
                            // 117, 219, 321 and 423.
                            int d = (StopX-StartX-20)/4;
                            for(j = 0; j <= 4; j++) {
                                String s  =  String.valueOf(d*j  +  StartIndex*INTERVAL);
                                offscreenGraphics.drawString(s, StartX + d*j, StopY+10);
                            }
                        }
                 }
                 break;

             case BAR_STYLE:
                 // The bar scale comes from every row of the group, not only the active ports. It
                 // stays 0 until the first poll has set StopIndex to 1.
                 if(Port  ==  ShowMegaPorts && Exist_PORT_MEGA_NUM > 0)
                 {
                    MaxPacketNum  =  0;

                    if(StopIndex >=1) {
                       for(i  =  0; i < AllMegaPorts ; i++) {
                           MaxPacketNum =  MaxPacketNum > data1[i][0] ? MaxPacketNum : data1[i][0];
                           MaxPacketNum =  MaxPacketNum > data2[i][0] ? MaxPacketNum : data2[i][0];
                           MaxPacketNum =  MaxPacketNum > data3[i][0] ? MaxPacketNum : data3[i][0];
                        }
                    }

                    if(MaxPacketNum >=  10) {
                         MaxPacketNum =  (int)Math.ceil(MaxPacketNum/5.0)*5;
                    }

                    if(MaxPacketNum < 10 && MaxPacketNum > 0) {
                         MaxPacketNum =  10;
                    }

                    double density;

                    if(MaxPacketNum > 0) {
                         density = (double)a/(double)MaxPacketNum;
                         h = MaxPacketNum/5;
                    }
                    else {
                         density = 0.9;
                         h  =  0;
                    }

                    offscreenGraphics.setColor(Color.black);
                    for(i = 0; i <= 5; i++) {
                         String s  =  String.valueOf(i*h);
                         offscreenGraphics.drawString(s,StartX - fm.stringWidth(s) , StopY-a/5*i+fm.getHeight()/2-7);
                    }

                    // gridw2 is the slot width per active port, the same spacing the port names
                    // used above.
                    int gridw2  =  (StopX - StartX)/Exist_PORT_MEGA_NUM;

                    if(StopIndex >=1) {
                         if (Exist_PORT_MEGA_NUM < 10) {
                                // With fewer than 10 ports, the three bars and four 5-pixel gaps
                                // fill the slot. Example: a 107-pixel slot gives (107-20)/3 =
                                // 29-pixel bars. With 10 or more ports the bars stay 10 pixels
                                // wide.
                                gridw =  ((StopX - StartX)/Exist_PORT_MEGA_NUM - gridw3*4)/3;
                         }

                         // Within each slot the three bars start at offsets gridw3, 2*gridw3+gridw
                         // and 3*gridw3+2*gridw, so a gap of gridw3 sits before each bar.
                         for(i  =  0; i < Exist_PORT_MEGA_NUM; i++) {
                                if (FirstPortIsGiga == 1) {
                                       // Data rows are numbered from the start of the group, so
                                       // with giga ports first the mega port's overall index is
                                       // reduced by AllGigaPorts. Example: 2 giga ports put
                                       // overall index 5 in row 3.
                                       draw3DBar(StartX+i*gridw2+gridw3,StopY-(int)(density*data1[ActivateMegaPort[i]-AllGigaPorts][0]),StartX+i*gridw2+gridw3+gridw, StopY,3,3,new Color(40,148,255),Color.yellow);
                                       draw3DBar(StartX+i*gridw2+2*gridw3+gridw,StopY-(int)(density*data2[ActivateMegaPort[i]-AllGigaPorts][0]),StartX+i*gridw2+2*(gridw3+gridw), StopY,3,3,Color.red,Color.yellow);
                                       draw3DBar(StartX+i*gridw2+3*gridw3+2*gridw,StopY-(int)(density*data3[ActivateMegaPort[i]-AllGigaPorts][0]),StartX+i*gridw2+3*(gridw3+gridw), StopY,3,3,new Color(255,153,0),Color.yellow);
                                }
                                else {
                                       draw3DBar(StartX+i*gridw2+gridw3,StopY-(int)(density*data1[ActivateMegaPort[i]][0]),StartX+i*gridw2+gridw3+gridw, StopY,3,3,new Color(40,148,255),Color.yellow);
                                       draw3DBar(StartX+i*gridw2+2*gridw3+gridw,StopY-(int)(density*data2[ActivateMegaPort[i]][0]),StartX+i*gridw2+2*(gridw3+gridw), StopY,3,3,Color.red,Color.yellow);
                                       draw3DBar(StartX+i*gridw2+3*gridw3+2*gridw,StopY-(int)(density*data3[ActivateMegaPort[i]][0]),StartX+i*gridw2+3*(gridw3+gridw), StopY,3,3,new Color(255,153,0),Color.yellow);
                                }
                         }
                    }
                 }
                 else {
                      // Giga bars follow the same steps as the mega ones: scale, labels, slot
                      // width, then three bars per active port.
                      if (Port  ==  ShowGigaPorts && Exist_PORT_GIGA_NUM > 0) {
                       MaxPacketNum  =  0;

                       if(StopIndex >=1) {
                          for(i  =  0; i < AllGigaPorts ; i++) {
                              MaxPacketNum =  MaxPacketNum > data1[i][0] ? MaxPacketNum : data1[i][0];
                              MaxPacketNum =  MaxPacketNum > data2[i][0] ? MaxPacketNum : data2[i][0];
                              MaxPacketNum =  MaxPacketNum > data3[i][0] ? MaxPacketNum : data3[i][0];
                           }
                       }

                       if(MaxPacketNum >=  10) {
                            MaxPacketNum =  (int)Math.ceil(MaxPacketNum/5.0)*5;
                       }

                       if(MaxPacketNum < 10 && MaxPacketNum > 0) {
                            MaxPacketNum =  10;
                       }

                       double density;

                       if(MaxPacketNum > 0) {
                            density = (double)a/(double)MaxPacketNum;
                            h = MaxPacketNum/5;
                       }
                       else {
                            density = 0.9;
                            h  =  0;
                       }

                       offscreenGraphics.setColor(Color.black);
                       for(i = 0; i <= 5; i++) {
                            String s  =  String.valueOf(i*h);
                            offscreenGraphics.drawString(s,StartX - fm.stringWidth(s) , StopY-a/5*i+fm.getHeight()/2-7);
                       }

                       int gridw2 = 0;

                       try {
                               // Exist_PORT_GIGA_NUM is above 0 in this branch, so the division
                               // has a non-zero divisor.
                               gridw2  =  (StopX - StartX)/Exist_PORT_GIGA_NUM;
                       }
                       catch(Exception e) {
                               ;
                       }

                       if(StopIndex >=1) {
                            if (Exist_PORT_GIGA_NUM < 10) {
                                    gridw =  ((StopX - StartX)/Exist_PORT_GIGA_NUM - gridw3*4)/3;
                            }

                            for(i  =  0; i < Exist_PORT_GIGA_NUM; i++) {
                                // With giga first, a giga port's overall index equals its row.
                                // With mega first, the row is the index minus AllMegaPorts.
                                if (FirstPortIsGiga == 1) {
                                        draw3DBar(StartX+i*gridw2+gridw3,StopY-(int)(density*data1[ActivateGigaPort[i]][0]),StartX+i*gridw2+gridw3+gridw, StopY,3,3,new Color(40,148,255),Color.yellow);
                                        draw3DBar(StartX+i*gridw2+2*gridw3+gridw,StopY-(int)(density*data2[ActivateGigaPort[i]][0]),StartX+i*gridw2+2*(gridw3+gridw), StopY,3,3,Color.red,Color.yellow);
                                        draw3DBar(StartX+i*gridw2+3*gridw3+2*gridw,StopY-(int)(density*data3[ActivateGigaPort[i]][0]),StartX+i*gridw2+3*(gridw3+gridw), StopY,3,3,new Color(255,153,0),Color.yellow);
                                }
                                else {
                                        draw3DBar(StartX+i*gridw2+gridw3,StopY-(int)(density*data1[ActivateGigaPort[i]-AllMegaPorts][0]),StartX+i*gridw2+gridw3+gridw, StopY,3,3,new Color(40,148,255),Color.yellow);
                                        draw3DBar(StartX+i*gridw2+2*gridw3+gridw,StopY-(int)(density*data2[ActivateGigaPort[i]-AllMegaPorts][0]),StartX+i*gridw2+2*(gridw3+gridw), StopY,3,3,Color.red,Color.yellow);
                                        draw3DBar(StartX+i*gridw2+3*gridw3+2*gridw,StopY-(int)(density*data3[ActivateGigaPort[i]-AllMegaPorts][0]),StartX+i*gridw2+3*(gridw3+gridw), StopY,3,3,new Color(255,153,0),Color.yellow);
                                }
                            }
                       }
                      }
                      else {
                            // Trunk bars follow the same steps. Trunk ports always come after mega
                            // and giga, so their rows need no FirstPortIsGiga test.
                            if (Port  ==  ShowTrunkPorts && Exist_PORT_TRUNK_NUM > 0) {
                             MaxPacketNum  =  0;

                             if(StopIndex >=1) {
                                for(i  =  0; i < AllTrunkPorts ; i++) {
                                    MaxPacketNum =  MaxPacketNum > data1[i][0] ? MaxPacketNum : data1[i][0];
                                    MaxPacketNum =  MaxPacketNum > data2[i][0] ? MaxPacketNum : data2[i][0];
                                    MaxPacketNum =  MaxPacketNum > data3[i][0] ? MaxPacketNum : data3[i][0];
                                 }
                             }

                             if(MaxPacketNum >=  10) {
                                  MaxPacketNum =  (int)Math.ceil(MaxPacketNum/5.0)*5;
                             }

                             if(MaxPacketNum < 10 && MaxPacketNum > 0) {
                                  MaxPacketNum =  10;
                             }

                             double density;

                             if(MaxPacketNum > 0) {
                                  density = (double)a/(double)MaxPacketNum;
                                  h = MaxPacketNum/5;
                             }
                             else {
                                  density = 0.9;
                                  h  =  0;
                             }

                             offscreenGraphics.setColor(Color.black);
                             for(i = 0; i <= 5; i++) {
                                  String s  =  String.valueOf(i*h);
                                  offscreenGraphics.drawString(s,StartX - fm.stringWidth(s) , StopY-a/5*i+fm.getHeight()/2-7);
                             }

                             int gridw2 = 0;

                             try {
                                     gridw2  =  (StopX - StartX)/Exist_PORT_TRUNK_NUM;
                             }
                             catch(Exception e) {
                                     ;
                             }

                             if(StopIndex >=1) {
                                  if (Exist_PORT_TRUNK_NUM < 10) {
                                         gridw =  ((StopX - StartX)/Exist_PORT_TRUNK_NUM - gridw3*4)/3;
                                  }

                                  for(i  =  0; i < Exist_PORT_TRUNK_NUM; i++) {
                                         // Row = overall index minus every mega and giga port.
                                         // Example: 24 mega and 2 giga put overall index 27 in row
                                         // 1.
                                         draw3DBar(StartX+i*gridw2+gridw3,StopY-(int)(density*data1[ActivateTrunkPort[i]-AllMegaPorts-AllGigaPorts][0]),StartX+i*gridw2+gridw3+gridw, StopY,3,3,new Color(40,148,255),Color.yellow);
                                         draw3DBar(StartX+i*gridw2+2*gridw3+gridw,StopY-(int)(density*data2[ActivateTrunkPort[i]-AllMegaPorts-AllGigaPorts][0]),StartX+i*gridw2+2*(gridw3+gridw), StopY,3,3,Color.red,Color.yellow);
                                         draw3DBar(StartX+i*gridw2+3*gridw3+2*gridw,StopY-(int)(density*data3[ActivateTrunkPort[i]-AllMegaPorts-AllGigaPorts][0]),StartX+i*gridw2+3*(gridw3+gridw), StopY,3,3,new Color(255,153,0),Color.yellow);
                                  }
                             }
                            }
                            else {
                             // No active port in the selected group, or a bar chart for a single
                             // port: only the scale is cleared and no bars are drawn.
                             MaxPacketNum  =  0;
                            }
                      }
                 }
            }
          }

          // One copy of the finished image to the screen.
          g.drawImage(offscreenImage, 0, 0, this);
      }


      /**
       * AWT's default update clears the component before calling paint. Calling paint directly
       * skips that clear, and the chart is already fully redrawn offscreen.
       */
      public void update(Graphics g) {
          paint(g);
      }

      /**
       * Fills the rectangle from top-left (x1, y1) to bottom-right (x2, y2) with the bar colour.
       * Callers pass StopY as y2, so each bar rises from the baseline by its scaled value.
       */
      private void draw3DBar(int x1, int y1, int x2, int y2, int dx, int dy, Color bar, Color line) {
          offscreenGraphics.setColor(bar);
          offscreenGraphics.fillRect(x1, y1, x2-x1 , y2-y1);
      }

      /**
       * Polls one port or port group over a fresh TCP connection and fills tbl with nine ints per
       * port, laid out in reply order: slots 0-2, 3-5 and 6-8 hold the three
       * unicast/multicast/broadcast triples. tbl must hold at least loop*9 ints. Always returns 0;
       * failure shows only through ErrorFlags.
       */
      private int getEtherDeviceTrafficeLoad(int port, int[] tbl) {

        byte pkt[];
        byte pkt2[];
        byte[] myMessage;
        Socket sock  =  null;
        int i,k = 0;
        int loop;

        try {

            // The request is 8 bytes: a fixed four-byte header followed by the port or group code
            // in bytes 4-7.
            pkt = new byte[8];
            pkt[0] = (byte)0x05;
            pkt[1] = (byte)0x00;
            pkt[2] = (byte)0x00;
            pkt[3] = (byte)0x04;

            pkt[4] = (byte)(port &  0xff000000);
            pkt[5] = (byte)(port &  0x00ff0000);
            pkt[6] = (byte)(port &  0x0000ff00);

            pkt[7] = (byte)(port &  0x000000ff);

            // loop is the number of 36-byte port records expected: the group's size for a group
            // code, otherwise 1.
            if (port  ==  ShowMegaPorts) {
                    loop = AllMegaPorts;
            }
            else if (port  ==  ShowGigaPorts) {
                    loop = AllGigaPorts;
            }
            else if (port  ==  ShowTrunkPorts) {
                    loop = AllTrunkPorts;
            }
            else {
                    loop = 1;
            }

            pkt2 = new byte[2];
            // The reply body holds 9 four-byte counters per port plus a 4-byte active mask.
            // Example: 24 ports need 24*36+4 = 868 bytes.
            myMessage = new byte[loop * 9 * 4 + 4 ];

            sock = null;
            if(! v6Flag){
                // A new connection is opened for every poll and closed below, whatever the
                // outcome.
                sock = new Socket(Host, SEND_PORT);
            }
            else {
                sock = new Socket(Host6, SEND_PORT);
            }

            // A read that waits longer than 1000 ms throws SocketTimeoutException, which is an
            // IOException, so it takes the error path and sets ErrorFlags.
            sock.setSoTimeout(1000);

            // DataInputStream supplies readFully, which keeps reading until the requested count
            // has arrived.
            DataInputStream is = new DataInputStream(sock.getInputStream());
            OutputStream os = sock.getOutputStream();
            // The request is flushed before the first read, so the device has it before the client
            // waits for the reply.
            os.write(pkt);
            os.flush();

            // the first reply byte is skipped: the reply status is the second byte
            is.read();
            // Only status 0 is parsed. Any other status, or -1 at end of stream, leaves tbl and
            // portactive unchanged and does not set ErrorFlags.
            if(is.read()  ==  0 ) {
                // readFully waits for the bytes of every TCP segment, and a reply that ends early
                // throws and sets ErrorFlags.
                is.readFully(pkt2,0,2);
                // The two bytes read into pkt2 above are skipped; the records start at byte 0 of
                // myMessage.
                is.readFully(myMessage,0,loop * 9*4 + 4);
                for(i  =  0;i  <  loop;i++) {
                      // Each counter is a big-endian 32-bit value, and & 0xff stops a negative
                      // byte from sign-extending. Example: bytes 00 00 01 02 give 258.
                      int u0 = (myMessage[0 +  i * 9*4]  &  0xff)  <<  24;
                      int u1 = (myMessage[1 +  i * 9*4]  &  0xff)  <<  16;
                      int u2 = (myMessage[2 +  i * 9*4]  &  0xff)  <<  8;
                      int u3 = (myMessage[3 +  i * 9*4]  &  0xff);
                      int ub = u0  +  u1  +  u2  +  u3;

                      int m0 = (myMessage[4 +  i * 9*4]  &  0xff)  <<  24;
                      int m1 = (myMessage[5 +  i * 9*4]  &  0xff)  <<  16;
                      int m2 = (myMessage[6 +  i * 9*4]  &  0xff)  <<  8;
                      int m3 = (myMessage[7 +  i * 9*4]  &  0xff);
                      int mb = m0  +  m1  +  m2  +  m3;

                      int b0 = (myMessage[8 +  i * 9*4]  &  0xff)  <<  24;
                      int b1 = (myMessage[9 +  i * 9*4]  &  0xff)  <<  16;
                      int b2 = (myMessage[10+  i * 9*4]  &  0xff)  <<  8;
                      int b3 = (myMessage[11+  i * 9*4]  &  0xff);
                      int bb = b0  +  b1  +  b2  +  b3;

                      int u00= (myMessage[12+  i * 9*4]  &  0xff)  <<  24;
                      int u11= (myMessage[13+  i * 9*4]  &  0xff)  <<  16;
                      int u22= (myMessage[14+  i * 9*4]  &  0xff)  <<  8;
                      int u33= (myMessage[15+  i * 9*4]  &  0xff);
                      int ub2= u00  +  u11  +  u22  +  u33;

                      int m00= (myMessage[16+  i * 9*4]  &  0xff)  <<  24;
                      int m11= (myMessage[17+  i * 9*4]  &  0xff)  <<  16;
                      int m22= (myMessage[18+  i * 9*4]  &  0xff)  <<  8;
                      int m33= (myMessage[19+  i * 9*4]  &  0xff);
                      int mb2= m00  +  m11  +  m22  +  m33;

                      int b00= (myMessage[20+  i * 9*4]  &  0xff)  <<  24;
                      int b11= (myMessage[21+  i * 9*4]  &  0xff)  <<  16;
                      int b22= (myMessage[22+  i * 9*4]  &  0xff)  <<  8;
                      int b33= (myMessage[23+  i * 9*4]  &  0xff);
                      int bb2= b00  +  b11  +  b22  +  b33;

                      int u000= (myMessage[24+  i * 9*4]  &  0xff)  <<  24;
                      int u111= (myMessage[25+  i * 9*4]  &  0xff)  <<  16;
                      int u222= (myMessage[26+  i * 9*4]  &  0xff)  <<  8;
                      int u333= (myMessage[27+  i * 9*4]  &  0xff);
                      int ub3= u000  +  u111  +  u222  +  u333;

                      int m000= (myMessage[28+  i * 9*4]  &  0xff)  <<  24;
                      int m111= (myMessage[29+  i * 9*4]  &  0xff)  <<  16;
                      int m222= (myMessage[30+  i * 9*4]  &  0xff)  <<  8;
                      int m333= (myMessage[31+  i * 9*4]  &  0xff);
                      int mb3= m000  +  m111  +  m222  +  m333;

                      int b000= (myMessage[32+  i * 9*4]  &  0xff)  <<  24;
                      int b111= (myMessage[33+  i * 9*4]  &  0xff)  <<  16;
                      int b222= (myMessage[34+  i * 9*4]  &  0xff)  <<  8;
                      int b333= (myMessage[35+  i * 9*4]  &  0xff);
                      int bb3= b000  +  b111  +  b222  +  b333;

                      // k ends on the last byte of the last record, so bytes k+1 to k+4 hold the
                      // active mask. For loop = 1, k is 35 and the mask is at bytes 36-39.
                      k=35 +  i * 9*4;

                      // The nine counters of record i go to tbl[i*9] through tbl[i*9+8] in reply
                      // order.
                      tbl[0+ i * 9] =  ub;
                      tbl[1+ i * 9] =  mb;
                      tbl[2+ i * 9] =  bb;

                      tbl[3+ i * 9] =  ub2;
                      tbl[4+ i * 9] =  mb2;
                      tbl[5+ i * 9] =  bb2;

                      tbl[6+ i * 9] =  ub3;
                      tbl[7+ i * 9] =  mb3;
                      tbl[8+ i * 9] =  bb3;
                }
            
                // The mask is big-endian like the counters. Bit i marks overall port index i as
                // active for paint.
                portactive  =  ((myMessage[k+1]  &  0xff) << 24)  +  
                               ((myMessage[k+2]  &  0xff) << 16)  +  
                               ((myMessage[k+3]  &  0xff) << 8)  +  
                                (myMessage[k+4]  &  0xff);

                   // The first good reply after a failure clears the flag and resets all data, so
                   // the chart starts again from empty.
                   if(ErrorFlags) {
                       ErrorFlags = false;
                       reset();
                   }
            }

        }
        catch(IOException e) {
            // Any I/O failure in the exchange marks the error state. run then sleeps 1 s and paint
            // counts toward the error message.
            ErrorFlags = true;
            System.out.println("getEtherDevice Traffic Loading error :"  +  e.toString());
                        myMessage = null;
                        pkt2 = null;
                        pkt = null;
        }

          // The socket is closed in its own try, so it is closed after both a good exchange and a
          // failed one.
          try {
              if (sock != null) {
                   sock.close();
              }
          }
          catch (IOException e) {
              System.out.println("Close socker error!");
                        myMessage = null;
                        pkt2 = null;
                        pkt = null;
          }
          finally {
                        myMessage = null;
                        pkt2 = null;
                        pkt = null;
          }
              // The result carries no information; callers read tbl, portactive and ErrorFlags
              // instead.
              return 0;
        }

}
