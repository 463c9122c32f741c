/*
 * Moves buffered scan records off a reader through a remote service's raw mode and appends each
 * record as a text line to a caller's StringBuffer. Incoming bytes arrive through onReceivedData
 * into an internal queue, and the private read polls that queue until enough bytes are there or a
 * timeout passes, consuming them from its front, while write hands frames straight to the service.
 * The public methods split on model number 9: one path uses 0xCE-framed commands with per-block
 * acknowledgement, the other runs 0x02-framed transfers per application. Each returns a count or 0
 * on success and a distinct negative code for the step that failed, with -100 and -101 for remote
 * errors around raw mode. tempBuffer is one shared scratch area for outgoing frames and replies,
 * so overlapping calls would overwrite each other's frames.
 */
package com.obsara.android.baracodamanager;

import android.os.RemoteException;

public class UploadTool
{
   // local
   private final byte[] intBuffer  = new byte[INPUTARRAYSIZE];
   /**
    * Scratch space for both commands and received frames; its 3600-byte length is also the largest
    * block length the upload loops accept.
    */
   private final byte[] tempBuffer = new byte[INPUTARRAYSIZE];
   /**
    * Volatile so the unlocked polling loop in read sees sizes updated by onReceivedData on another
    * thread.
    */
   private volatile int bufferedDataSize = 0;
   private static final int INPUTARRAYSIZE = 3600;
   private IObsaraReaderService obsaraService = null;


   // constructor
   public UploadTool (IObsaraReaderService obsaraService)
   {     
      this.obsaraService = obsaraService;
   }


   // uploads all buffered data for Obsara
   public int UploadBufferedData (StringBuffer buffer) throws IllegalStateException
   {   
      // state starts at -100 so a RemoteException from getModel returns -100.
      int command, state = -100;

      try 
      { 
         // model 9 is the orKan
         command = obsaraService.getModel();
         // The IllegalStateException is unchecked and is not caught by the RemoteException
         // handler, so it reaches the caller.
         if (command == 9)
            throw new IllegalStateException ("This method cannot be used on orKan. Please use UploadBufferedDataFromOrKan instead");
      }
      catch (RemoteException e)
      {
         return state;
      }

      // check if there's some data to get before entering rawMode
      int dataNumber = GetBufferedDataQuantity();
      if (dataNumber == 0)
      {
         state = 0;
      }
      else if (dataNumber < 0)
      {
         state = -1;
      }
      else
      {
         // enter rawMode
         try
         {
            obsaraService.setRawMode(true);
         }
         catch (RemoteException e)
         {
            return -100;
         }

         // prepare upload
         tempBuffer[0] = (byte)0xCE;
         tempBuffer[1] = (byte)0x00;
         tempBuffer[2] = (byte)0x02;
         tempBuffer[3] = (byte)0x02;
         tempBuffer[4] = (byte)0x00;

         // send command
         state = write(tempBuffer, 5); 
         if (state == 0)
         {
            // get back data in a loop and fill the buffer with it 
            int dataFullSize;
            int dataCurrSize;
            int dataToRead;
            byte dataLastId = 0;
            int dataIdx = 0;
            boolean dataReceivingMode;
            boolean badData = false;

            // Acknowledgement frame 06 01 <id>; the third byte is filled with each acknowledged
            // block's first byte.
            byte[] dataBuffer = new byte[3];
            dataBuffer[0] = (byte)0x06;
            dataBuffer[1] = (byte)0x01;

            // loop on each block command recieved
            while (dataIdx < dataNumber)
            {
               // get acknowledgement and quantity of bytes to receive
               dataToRead = 3;
               do
               {
                  // Partial reads land after earlier ones: with 3 wanted, a first read of 2 bytes
                  // leaves dataToRead at 1 and the next read writes at offset 2.
                  dataCurrSize = read(tempBuffer, 3 - dataToRead, dataToRead, 7000);
                  if (dataCurrSize <= 0)
                     break;
                  dataToRead -= dataCurrSize;
               } 
               while (dataToRead > 0);

               // if the number of data actually readed is inferior to the number needed, cancel reading 
               if ((dataToRead > 0) 
                || (tempBuffer[0] < (byte)0x32) 
                || (tempBuffer[0] > (byte)0x35))
               {
                  state = -3; 
                  break;
               } 

               // detect if dataAcknowdledgement is needed and get the size of the data to receive
               dataReceivingMode = !((tempBuffer[0] == (byte)0x32) || (tempBuffer[0] == (byte)0x34));
               // Big-endian 16-bit length from header bytes 1 and 2, e.g. 0x01 0x2C gives 300.
               dataFullSize = (0xFF & tempBuffer[1]) * 0x100 + (0xFF & tempBuffer[2]);
               if (dataFullSize > tempBuffer.length)
               {
                  state = -3;
                  break;
               }
               dataToRead = dataFullSize;

               // read data
               do
               {
                  // Requests are capped at 200 bytes: for 450 bytes the offsets asked for are 0
                  // (200 bytes), 200 (200 bytes), then 400 (50 bytes), each shorter return simply
                  // shifting the next offset.
                  if (dataToRead < 200)
                  {
                     dataCurrSize = read(tempBuffer, dataFullSize - dataToRead, dataToRead, 7000);
                     if (dataCurrSize <= 0)
                        break;
                  }
                  else
                  {
                     dataCurrSize = read(tempBuffer, dataFullSize - dataToRead, 200, 7000);
                     if (dataCurrSize <= 0)
                        break;
                  }

                  dataToRead -= dataCurrSize;
               } 
               while (dataToRead > 0);

               // if not all the data have been readed, cancel reading
               if (dataToRead > 0)
               {
                  state = -4;
                  break;
               }

               // send dataAcknowdledgement if needed
               if (dataReceivingMode)
               {
                  // The block's first byte is echoed back as its id in the acknowledgement.
                  dataBuffer[2] = tempBuffer[0];
                  if (write(dataBuffer, 3) != 0)
                  {
                     state = -5;
                     break;
                  }

                  // update count number, a repeated block id is not counted twice
                  if (!badData)
                  {
                     badData = true;
                     dataIdx++;
                     for (int i = 1; i < dataFullSize; i++)
                        buffer.append((char)tempBuffer[i]);
                     buffer.append('\n');
                  }
                  else if (dataLastId != tempBuffer[0])
                  {
                     dataIdx++;
                     for (int i = 1; i < dataFullSize; i++)
                        buffer.append((char)tempBuffer[i]);
                     buffer.append('\n');
                  }
                  dataLastId = tempBuffer[0];
               }
               else
               {
                  // update count number
                  dataIdx++;
                  // Unacknowledged blocks carry no id, so every byte including index 0 is
                  // appended.
                  for (int i = 0; i < dataFullSize; i++)
                     buffer.append((char)tempBuffer[i]);
                  buffer.append('\n');
               }
            }

            // wait for the end of transfer (0xCE)
            dataCurrSize = read (tempBuffer, 0, 5, 3000);
            if ((dataCurrSize != 5)
             || (tempBuffer[0] != (byte)0xCE)
             || (tempBuffer[1] != (byte)0x00)
             || (tempBuffer[2] != (byte)0x02)
             || (tempBuffer[3] != (byte)0x02)
             || (tempBuffer[4] != (byte)0x01))
            {
               state = -6;
            }
            else
            {
               // Closing frame CE 00 03 04 plus a sixth byte: 0x00 when fewer records arrived than
               // were counted, 0x01 when all did.
               tempBuffer[0] = (byte)0xCE;
               tempBuffer[1] = (byte)0x00;
               tempBuffer[2] = (byte)0x03;
               tempBuffer[3] = (byte)0x04;
               tempBuffer[4] = (byte)0x00;

               if (dataIdx != dataNumber)
               {
                  tempBuffer[5] = (byte)0x00;
                  state = write(tempBuffer, 6);

                  // unexpect error happend here
                  if (state != 0)
                  {
                     state = -7;    
                  }
                  else
                  {
                     dataCurrSize = read (tempBuffer, 0, 5, 3000);
                     if (dataCurrSize != 5)
                     {
                        state = -8;
                     }
                     // not all data have been read
                     else if (dataIdx != dataNumber)
                     {
                        state = -9;
                     }
                  }
               }
               else // only valid data
               {
                  tempBuffer[5] = (byte)0x01;

                  // comfirm and end the communication
                  state = write(tempBuffer, 6);

                  // unexpect error happend here
                  if (state != 0)
                  {
                     state = -10;    
                  }
                  else
                  {
                     // get the last the reply
                     dataCurrSize = read (tempBuffer, 0, 5, 3000);
                     // The 5-byte final reply is only length-checked; its contents are not
                     // inspected.
                     if (dataCurrSize != 5)
                        state = -11;
                  }
               }
            }
         }
         else
         {
            state = -2; 
         }

         // leave rawmode
         try
         {
            // Raw mode is left on every path past this point; a remote failure here replaces any
            // earlier result with -101.
            obsaraService.setRawMode(false);   
         }
         catch (RemoteException e)
         {
            state = -101;
         }
      }

      return state;
   }


   // upload data from orkan
   public int UploadBufferedDataFromOrKan (StringBuffer buffer, int application) throws IllegalStateException
   {
      // state becomes 0 only after the model check succeeds.
      int command, state = -100, dataNumber = 0;

      try 
      {
         command = obsaraService.getModel();
         if (command != 9)
            throw new IllegalStateException ("This method must be used on orKan. Please use UploadBufferedData instead");
         state = 0;
      }
      catch (RemoteException e)
      {
         return state;
      }

      // enter raw mode
      try
      {
         obsaraService.setRawMode(true);
      }
      catch (RemoteException e)
      {
         return -100;
      }
      
      // check if there's some data to get
      if (application != 0xFFFFFFFF)
      {
         dataNumber = GetBufferedDataQuantityFromOrKan(application);
         if (dataNumber <= 0)
         {
            // Raw mode is already on here, so this early return must switch it off itself.
            try
            {
               obsaraService.setRawMode(false);
            }
            catch (RemoteException e)
            {
               return -101;
            }
            return (dataNumber == 0) ? 0 : -1;
         }
      } 
      
      // upload all application, do a loop of all orKans applications
      if (application == 0xFFFFFFFF)
      {
         // Frame 02 84 00 00 asks for the application list; the reply header echoes 02 84 and
         // gives the payload length in bytes 2 and 3.
         tempBuffer[0] = 0x02;
         tempBuffer[1] = (byte) 0x84;
         tempBuffer[2] = 0x00;
         tempBuffer[3] = 0x00;

         if (write(tempBuffer, 4) != 0)
         {
            state = -1;
         }
         else if ((read(tempBuffer, 0, 4, 3000) != 4) || (tempBuffer[0] != 0x02) || (tempBuffer[1] != (byte) 0x84))
         {
            state = -2;
         }
         else
         {
            int data_length = ((tempBuffer[2] & 0x000000FF)*256 + (tempBuffer[3] & 0x000000FF));

            byte applications[] = null;

            // The payload is read to the start of tempBuffer, where getApplications parses it; the
            // assignment only runs when the full payload arrived.
            if ((read(tempBuffer, 0, data_length, 3000) != data_length) || ((applications = getApplications(data_length)) == null))
            {
               state = -3;
            }
            else
            {
               //do a loop of all applications
               for (int i=0; i < applications.length; i++)
               {
                  // The count query sees raw mode already on and leaves it on; applications with
                  // zero or negative counts are skipped, and the first failing transfer stops the
                  // loop with its code.
                  dataNumber = GetBufferedDataQuantityFromOrKan(applications[i]);

                  if (dataNumber > 0)
                  {
                     // Three-argument overload is the private per-application transfer below.
                     state = UploadBufferedDataFromOrKan(buffer, applications[i], dataNumber);

                     if (state != 0)
                        break;
                  }
               }
            }
         }
      }
      else
      {
         // upload only asked applicaion
         state = UploadBufferedDataFromOrKan(buffer, application, dataNumber);
      }
      
      // leave raw mode
      try
      {
         obsaraService.setRawMode(false);
      }
      catch (RemoteException e)
      {
         state = -101;
      }
      
      return state;
   }


   // private implementation of UploadBufferedDataFromOrKan
   private int UploadBufferedDataFromOrKan (StringBuffer buffer, int application, int data_total_number) throws IllegalStateException
   {
      int command, state = -100;
      
      try 
      {
         command = obsaraService.getModel();
         if (command != 9)
            throw new IllegalStateException ("This method must be used on orKan. Please use UploadBufferedData instead");
      }
      catch (RemoteException e)
      {
         return state;
      }
      
      // Transfer Initialization
      state = 0;  
      tempBuffer[0] = 0x02;
      tempBuffer[1] = (byte) 0x6E;
      tempBuffer[2] = 0x00;
      tempBuffer[3] = 0x02;
      tempBuffer[4] = 0x00;
      tempBuffer[5] = (byte) application;

      // Ask for Initialization
      tempBuffer[0] = 0x02;
      tempBuffer[1] = (byte) 0x6E;
      tempBuffer[2] = 0x00;
      tempBuffer[3] = 0x02;
      tempBuffer[4] = 0x01;
      tempBuffer[5] = (byte) application;

      // error happend here
      if (write(tempBuffer, 6) != 0)
         return -1;

      // The 7-byte reply must echo 02 6E 00 03, the application at index 5 and 1 at index 6.
      if ((read(tempBuffer, 0, 7, 5000) != 7) || (tempBuffer[0] != 0x02) || (tempBuffer[1] != (byte) 0x6E) || 
         (tempBuffer[2] != 0x00) || (tempBuffer[3] != 0x03) || (tempBuffer[5] != (byte) application) || (tempBuffer[6] != 1))
         return -2;
      
      // process message
      int data_current = 0;
      
      // Each message starts with a 4-byte header: 00, type 0x32 or 0x34, and a big-endian length.
      while (data_current < data_total_number)
      {
         if (read(tempBuffer, 0, 4, 3000) != 4)
         {
            state = -3;     
            break;
         }
         
         if ((tempBuffer[0] != 0x00) || ((tempBuffer[1] != (byte) 0x32) && (tempBuffer[1] != (byte) 0x34)))
         {
            state = -4;     
            break;
         }
         
         // E.g. header bytes 0x00 0xC8 give 200 bytes of message.
         int data_length = ((tempBuffer[2] & 0x000000FF)*256 + (tempBuffer[3] & 0x000000FF));
         
         if (data_length > tempBuffer.length)
         {
            state = -4;
            break;
         }

         // Message reception
         int data_left = data_length;
         
         do
         {
            int nb;

            if (data_left < 200)
            {
               nb = read(tempBuffer, data_length-data_left, data_left, 3000);   
                              
               // Any short chunk aborts the inner loop, and the outer loop then stops without
               // counting or appending the message.
               if (nb != data_left)
               {
                  state = -5;
                  break;
               }
            }
            else
            {
               // Chunks of 200 must come back whole, otherwise the message fails with -6.
               nb = read(tempBuffer, data_length-data_left, 200, 3000);
               
               if (nb!=200)
               {
                  state = -6;
                  break;
               }                                
            }
            
            data_left -= nb;
         }
         while (data_left > 0);
         
         // The inner break only leaves the do loop, so the error is carried out of the message
         // loop here.
         if (state != 0)
            break;

         data_current++;
         
         // Unlike the other upload path, the whole message from index 0 is appended.
         for (int i = 0; i < data_length; i++)
            buffer.append((char)tempBuffer[i]);
         buffer.append('\n');

      }
           
      /*** Confirmation Exchange ***/

      // Receive Confirmation Asked

      tempBuffer[0] = 0x02;
      tempBuffer[1] = (byte) 0x6E;
      tempBuffer[2] = 0x00;
      tempBuffer[3] = 0x03;
      tempBuffer[4] = 0x02;
      tempBuffer[5] = (byte) application;
      tempBuffer[6] = 1;

      // Send Confirmation, unexpect error happend here
      if (write(tempBuffer, 7) != 0)
         return -7;

      // The reply must mirror the confirmation frame except byte 4, which is not checked.
      if ((read(tempBuffer, 0, 7, 3000) != 7) || (tempBuffer[0] != 0x02) || (tempBuffer[1] != (byte) 0x6E) || 
         (tempBuffer[2] != 0x00) || (tempBuffer[3] != 0x03) || (tempBuffer[5] != (byte) application) || (tempBuffer[6] != 1))
         return -8;

      return state;
   }


   // get current buffered data quantity
   public int GetBufferedDataQuantity () throws IllegalStateException
   {
      // Errors before raw mode is set return -100 without switching raw mode back.
      int command, state = -100;

      try 
      {
         command = obsaraService.getModel();
         if (command == 9)
            throw new IllegalStateException ("This method cannot be used on orKan. Please use GetBufferedDataQuantityFromOrKan instead");
      }
      catch (RemoteException e)
      {
         return state;
      }

      // if there's some content on the buffer, clear it
      while (read(tempBuffer, 0, 100, 300) > 0);

      // goes into raw mode
      try
      {
         obsaraService.setRawMode(true);
      }
      catch (RemoteException e)
      {
         return state;
      }

      // ask for the quantity of buffered data
      state = 0; 
      // Count query CE 00 02 00 00; the 5-byte reply starts CE, and byte 2 is 02 (nothing
      // buffered, result stays 0) or 04 (count in a following frame).
      tempBuffer[0] = (byte)0xCE;
      tempBuffer[1] = (byte)0x00;
      tempBuffer[2] = (byte)0x02;
      tempBuffer[3] = (byte)0x00;
      tempBuffer[4] = (byte)0x00;

      if (write(tempBuffer, 5) != 0)
      {
         state = -1;
      }
      else
      {
         // wait for answer, if answer can't be obtained within 3 seconds, go to error
         if ((read (tempBuffer, 0, 5, 3000) != 5) || (tempBuffer[0] != (byte)0xCE) 
          || ((tempBuffer[2] != (byte)0x02) && (tempBuffer[2] != (byte)0x04)))
         {
            state = -2;
         }
         else if (tempBuffer[2] == (byte)0x04)
         {
            // the quantity comes in a following frame
            if ((read(tempBuffer, 0, 7, 3000) == 7) && ((tempBuffer[0] != (byte)0x00) || (tempBuffer[2] != (byte)0x00)))
               state = (tempBuffer[0] & 0xFF) * 256 + (tempBuffer[1] & 0xFF);
            else
               state = -3;
         }
      }

      try
      {
         // Raw mode is switched off before every return past this point, so callers that need it
         // must set it again.
         obsaraService.setRawMode(false);   
      }
      catch (RemoteException e)
      {
         state = -101;
      }

      return state;
   }

   // get current buffered data quantity
   public int GetBufferedDataQuantityFromOrKan (int application) throws IllegalStateException
   {
      int command, state = -100;
      boolean rawModeInitialState;
   
      try 
      {
         command = obsaraService.getModel();
         if (command != 9)
            throw new IllegalStateException ("This method must be used on orKan. Please use GetBufferedDataQuantity instead");
      }
      catch (RemoteException e)
      {
         return state;
      }
   
     // if there's some content on the buffer, clear it
      while (read(tempBuffer, 0, 100, 300) > 0);
   
      // goes into raw mode
      try
      {
         // Remembers whether the caller already had raw mode on, so only a mode this method turned
         // on is switched off at the end.
         rawModeInitialState = obsaraService.getRawMode();
         if (!rawModeInitialState)
            obsaraService.setRawMode(true);
      }
      catch (RemoteException e)
      {
         return state;
      }
   
      state = 0;
      
      // get quantity of data of all applications
      if (application == 0xFFFFFFFF)
      {
         // retrieve applications
         tempBuffer[0] = 0x02;
         tempBuffer[1] = (byte) 0x84;
         tempBuffer[2] = 0x00;
         tempBuffer[3] = 0x00;

         if (write(tempBuffer, 4) != 0)
         {
            state = -1;
         }
         else if ((read(tempBuffer, 0, 4, 3000) != 4) || (tempBuffer[0] != 0x02) || (tempBuffer[1] != (byte) 0x84))
         {
            state = -2;
         }
         else
         {
            int data_length = ((tempBuffer[2] & 0x000000FF)*256 + (tempBuffer[3] & 0x000000FF));

            byte applications[] = null;

            if ((read(tempBuffer, 0, data_length, 3000) != data_length) || ((applications = getApplications(data_length)) == null))
            {
               state = -3;
            }
            else
            {
               //do a loop of all applications to know data_quantity for all applications
               for (int i=0; i < applications.length; i++)
               {
                  // Per-application count query 02 6E 00 02 00 <app>; the 8-byte reply must begin
                  // 02 6E 00 04 and holds the count in bytes 6 and 7.
                  tempBuffer[0] = 0x02;
                  tempBuffer[1] = 0x6E;
                  tempBuffer[2] = 0x00;
                  tempBuffer[3] = 0x02;
                  tempBuffer[4] = 0x00;
                  tempBuffer[5] = (byte) applications[i];

                  if (write(tempBuffer, 6) != 0)
                  {
                     state = -4;
                     break;
                  }

                  if ((read(tempBuffer, 0, 8, 3000) != 8) || (tempBuffer[0] != 0x02) || (tempBuffer[1] != 0x6E) || (tempBuffer[2] != 0x00) || (tempBuffer[3] != 0x04))
                  {
                     state = -5;
                     break;
                  }
             
                  // Counts are summed, e.g. 3 and 5 give 8; a failure part way replaces the
                  // partial sum with -4 or -5.
                  state += (int)((tempBuffer[6] & 0x000000FF)*256+(tempBuffer[7] & 0x000000FF));
               }
            }
         }
      }
      else
      {
         tempBuffer[0] = 0x02;
         tempBuffer[1] = 0x6E;
         tempBuffer[2] = 0x00;
         tempBuffer[3] = 0x02;
         tempBuffer[4] = 0x00;
         tempBuffer[5] = (byte) application;

         if (write(tempBuffer, 6) != 0)
         {
            state = -6;
         }
         else if ((read(tempBuffer, 0, 8, 3000) != 8) || (tempBuffer[0] != 0x02) || (tempBuffer[1] != 0x6E) || (tempBuffer[2] != 0x00) || (tempBuffer[3] != 0x04))
         {
            state = -7;
         }
         else
         {
            state = (int)((tempBuffer[6] & 0x000000FF)*256+(tempBuffer[7] & 0x000000FF));
         }
      }
   
      // Raw mode is restored only when it was off on entry, so the upload loop keeps raw mode
      // across these queries.
      if (!rawModeInitialState)
      {
         try
         {
            obsaraService.setRawMode(false);   
         }
         catch (RemoteException e)
         {
            state = -101;
         }
      }
   
      return state;
   }


   // onReceivedData
   public void onReceivedData (byte[] array)
   {
      // Shares the lock with read so appends never interleave with front consumption; a chunk that
      // does not fit the space left in the 3600-byte queue is dropped whole.
      synchronized (this)
      {
         if (array.length <= (intBuffer.length - bufferedDataSize))
         {
            System.arraycopy(array, 0, intBuffer, bufferedDataSize, array.length);
            bufferedDataSize += array.length;
         }
      }
   }


   // read
   private int read (byte[] buffer, int offset, int length, int timeOutMs)
   {
      int sizeread;
      long origTime   = System.currentTimeMillis();

      // Polls without the lock every 200 ms until length bytes are queued or the timeout passes;
      // an interrupt is ignored and polling continues.
      while (bufferedDataSize < length)
      {
         long currTime = System.currentTimeMillis();

         if (currTime >= (origTime + timeOutMs))
            break;

         try
         {
            Thread.sleep(200);
         }
         catch (InterruptedException e)
         {
         }
      }

      synchronized (this)
      {
         if (bufferedDataSize == 0)
         {
            sizeread = -1;
         }
         else
         {
            // Returns fewer bytes than asked when the timeout passes with partial data, e.g. 3
            // queued of 5 wanted copies and returns 3; -1 means nothing arrived.
            sizeread = Math.min(bufferedDataSize, length);
            // A single byte goes through getByte, more through getBytes; both run under the lock
            // held here.
            if (sizeread > 1)
               getBytes(buffer, offset, sizeread);
            else buffer[offset] = getByte();
         }

         return sizeread;
      }
   }

   // write
   private int write (byte[] buffer, int length)
   {
      // -3 is returned on RemoteException; otherwise rawWrite's result is passed on, and callers
      // treat only 0 as success.
      int result = -3;
      try
      {
         result = obsaraService.rawWrite(buffer, 0, length);
      }
      catch (RemoteException e)
      {
      }
      return result;
   }


   // getApplications
   private byte[] getApplications (int data_length)
   {
      if (data_length < 1)
         return null;

      int offset=0;
      // Payload layout: a count byte, then per entry an id byte, a capability-length byte and that
      // many capability bytes.
      byte applications[] = new byte[tempBuffer[offset] & 0xFF];
      offset+=1;

      for (int i=0; i < applications.length; i++)
      {
         // E.g. payload 02 05 01 AA 07 00 of length 6: id 5 at offset 1, skip to 4; id 7 at 4,
         // skip to 6; result [5, 7]. An entry whose length byte would fall at or past data_length
         // gives null.
         if (offset + 1 >= data_length)
            return null;
         applications[i] = tempBuffer[offset];
         offset+=1;
         //Ignor capability
         offset+=(tempBuffer[offset] & 0xFF)+1;
      }
      return applications;
   }


   // getByte
   private byte getByte()
   {
      // Takes index 0 and shifts the remaining queued bytes down one place.
      byte value        = intBuffer[0];
      bufferedDataSize -= 1;
      System.arraycopy(intBuffer, 1, intBuffer, 0, bufferedDataSize);
      return value; 
   }

   // getBytes
   private void getBytes(byte[] buffer, int offset, int length)
   {
      // Copies length bytes from the queue front, then shifts the remainder down; length must not
      // exceed bufferedDataSize, which read guarantees.
      System.arraycopy(intBuffer, 0, buffer, offset, length);
      bufferedDataSize -= length;
      System.arraycopy(intBuffer, length, intBuffer, 0, bufferedDataSize);
   }
}
