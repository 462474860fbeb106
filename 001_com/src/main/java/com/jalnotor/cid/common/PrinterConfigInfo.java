package com.jalnotor.cid.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class PrinterConfigInfo
{
	public static String getPrinterInfoFromFile(File file, String printerFile)
	{
		int numberFound = 0;
		String sInfo = null;
		
		FileReader fReader = null;
		BufferedReader bReader = null;
		try
		{
			String line;
			fReader = new FileReader(file);
			bReader = new BufferedReader(fReader);
			boolean inPrinterSection = false;
			while ((line = bReader.readLine()) != null)
			{
				if (line.startsWith(printerFile))
				{
					inPrinterSection = true;
					continue;
				}
				if (inPrinterSection == true)
				{
					int start = 0;
					// Ignore leading white space
					while (start < line.length() && Character.isWhitespace(line.charAt(start)))
					{
						start++;
					}
					// At this point should be a double quote mark (") then printer name, end with double quote mark
					if (start >= line.length() || line.charAt(start) != '"')
					{
						// The listed printer configurations have now ended.
						break;
					}
					int end = line.indexOf("\"", start+1);
					if (end < 0)
					{
						// Bad format.
						break;
					}
					String printerName = line.substring(start+1, end);
					StringBuilder printerStringBuilder = new StringBuilder();
					printerStringBuilder.append("pn="+printerName+"\n");
					numberFound++;
					
					String printerDisplay = null;
					String printerDriver = null;
					
					start = end+1;
					// Next should be a double quote mark (") then printer display name, end with double quote mark
					// Note, the display and following driver names are optional
					end = line.indexOf("\"", start);
					if (end < 0)
					{
						// No display name, so the printer name is used
						printerDisplay = printerName;
						printerStringBuilder.append("sy\n");
					}
					else
					{
						start = end+1;
						end = line.indexOf("\"", start);
						if (end < 0)
						{
							// Bad format.
							break;
						}
						printerDisplay = line.substring(start, end);
						start = end+1;
					}
					// Ignore any further white space
					while (start < line.length() && Character.isWhitespace(line.charAt(start)))
					{
						start++;
					}
					// At this point should be driver name of printer
					if (start < line.length())
					{
						end = start+1;
						while (end < line.length() && !Character.isWhitespace(line.charAt(end)))
						{
							end++;
						}
						if (end < line.length())
						{
							printerDriver = line.substring(start, end);
						}
						else
						{
							printerDriver = line.substring(start);
						}
					}
					printerStringBuilder.append("dp=");
					if (printerDriver != null) printerStringBuilder.append(printerDriver);
					printerStringBuilder.append("\ndn=");
					printerStringBuilder.append(printerDisplay);
					printerStringBuilder.append("\n");
					if (sInfo == null)
					{
						sInfo = printerStringBuilder.toString();
					}
					else
					{
						sInfo += printerStringBuilder.toString();
					}
				}
			}
		}
		catch (IOException e1)
		{
			// Ignore
		}
		finally
		{
			try
			{
				if (bReader != null)
				{
					bReader.close();
				}
				else if (fReader != null)
				{
					fReader.close();
				}
			}
			catch (IOException e2)
			{
				// Ignore
			}
		}
		if (numberFound > 1)
		{
			// Move the first printer entry to the end
			int start = sInfo.indexOf("\npn=");
			if (start >= 0)
			{
				String sHeader  = sInfo.substring(0, start+1);
				String sTrailer = sInfo.substring(start+1);
				sInfo = sTrailer + sHeader;
			}
		}
		return sInfo;
	}		

	public static int tokeniseCompositePrinterInfo(String sPrinterConfigInfo, List<String> listPrinterName, List<String> listPrinterDisplay, List<String> listPrinterDriver)
	{
		int count = 0;
		
		int start;
		int index = 0;
		while (index < sPrinterConfigInfo.length())
		{
			start = index;
			index = sPrinterConfigInfo.indexOf("\n", index);
			if (index < 0) break;
			if (sPrinterConfigInfo.substring(start, start+3).equalsIgnoreCase("pn="))
			{
				listPrinterName.add(sPrinterConfigInfo.substring(start+3, index));
				count++;
			}
			else if (sPrinterConfigInfo.substring(start, start+3).equalsIgnoreCase("dp="))
			{
				listPrinterDriver.add(sPrinterConfigInfo.substring(start+3, index));			
			}
			else if (sPrinterConfigInfo.substring(start, start+3).equalsIgnoreCase("dn="))
			{
				listPrinterDisplay.add(sPrinterConfigInfo.substring(start+3, index));			
			}
			index++;
		}
		return count;
	}
}
