/*
 * Reads a binary fuel-log database named on the command line and writes one CSV per named tank
 * into the working folder. main maps the file read-only and reads a record directory of offsets
 * and tank indices, 16 tank-name slots and three decimal scales. It then builds an Entry for each
 * record and groups it by tank. Output is written only after all records are read and the input is
 * closed.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FuelLog
{
	public static void main(String[] args) throws Exception
	{
		if(args.length < 1)
		{
			System.out.println("Usage: java com.puremass.FuelLog [filename]");
			return;
		}
		FileInputStream databaseFile = new FileInputStream(args[0]);
		FileChannel fc = databaseFile.getChannel();
		int size = (int)fc.size();
		MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, size);
		// The buffer keeps its default big-endian order, so every multi-byte field is read most
		// significant byte first.
		short numRecords = bb.getShort(76);
		
		ArrayList<Integer> offsets = new ArrayList<Integer>(numRecords);
		ArrayList<Integer> tankindices = new ArrayList<Integer>(numRecords);
		for(int i = 0; i < numRecords; i++)
		{
			offsets.add(bb.getInt(78 + (i*8)));
			// Only the low four bits are kept, giving 0 to 15, so each index finds one of the 16
			// lists created below.
			tankindices.add(bb.get(80 + (i*8) + 2)&0x0F);
		}
		int base = 80 + (8*numRecords);
		short numTankNames = bb.getShort(base);
		if(numTankNames > 16)
		{
			numTankNames = 16;
		}
		base += 2;
		
		ArrayList<String> tankNames = new ArrayList<String>(16);
		Map<Integer, ArrayList<Entry>> entriesMap = new HashMap<Integer, ArrayList<Entry>>(16);
		for(int i = 0; i < 16; i++)
		{
			tankNames.add(getCString(bb, base+(16*i)).trim());
			entriesMap.put(i, new ArrayList<Entry>());
		}
		
		base += 278;
		
		short volScale = bb.getShort(base);
		short priceScale = bb.getShort(base + 2);
		short odomScale = bb.getShort(base + 4);
		base += 6;
		
		for(int i = 0; i < numRecords; i++)
		{
			try{
				Entry e = new Entry(bb, offsets.get(i), volScale, priceScale, odomScale);
				entriesMap.get(tankindices.get(i)).add(e);
			} catch (Exception e)
			{
				// skip entries that cannot be read
			}
		}
		databaseFile.close();
		// Each scale sets the decimal places to match the divisions by ten in Entry, so with
		// odometer scale 1 a raw 12345 becomes 1234.5 and prints as "1234.5".
		String formatString = "%d/%d/%d, %."+odomScale+"f, %."+volScale+"f, %."+priceScale+"f, %c\n";
		Path outDir = Paths.get("").toAbsolutePath().normalize();
		for(int i = 0; i < 16; i++)
		{
			if("".equals(tankNames.get(i))) continue; // skip unused tanks
			
			ArrayList<Entry> entries = entriesMap.get(i);
			if(entries.size() == 0) continue; // skip empty tanks
			
			String fileName = tankNames.get(i)+".csv";
			Path outPath = outDir.resolve(fileName).normalize();
			if(!outPath.startsWith(outDir) || outPath.equals(outDir)) continue; // skip tanks whose names lead outside the working folder
			PrintStream out = new PrintStream(new FileOutputStream(outPath.toFile()));
			
			out.print("date, odometer, volume, cost, full\n");
			for(int j = 0; j < entries.size(); j++)
			{
				Entry e = entries.get(j);
				out.format(formatString, e.month, e.day, e.year, e.odometer, e.fuel, e.price, e.fulltank ? 'Y' : 'N');
			}
			out.flush();
			out.close();
		}
	}
	
	static String getCString(ByteBuffer bb, int base)
	{
		byte b = 127;
		String returnValue = "";
		// Names sit in 16-byte slots; reading stops at the first zero byte or after 16 bytes, and
		// each byte becomes the char of the same unsigned value.
		for(int i = 0; i < 16 && b != 0; i++)
		{
			b = bb.get(base+i);
			if(b == 0) break;
			returnValue += (char)(b&0xff);
		}
		return returnValue;
	}
	
	static
	class Entry
	{
		double odometer;
		double fuel;
		int year;
		int month;
		int day;
		double price;
		boolean fulltank;
		
		public Entry(ByteBuffer bb, int base, int volumeScale, int priceScale, int odomScale)
		{
			odometer = bb.getInt(base)*1.0;
			fuel = bb.getInt(base + 4)*1.0;
			short date = bb.getShort(base + 8);
			price = bb.getInt(base + 10)*1.0;
			fulltank = (bb.getShort(base + 14) != 0);
			for(int i = 0; i < odomScale; i++) odometer /= 10.0;
			for(int i = 0; i < volumeScale; i++) fuel /= 10.0;
			for(int i = 0; i < priceScale; i++) price /= 10.0;
			// packed date: bits 0-4 day, 5-8 month, 9-15 years since 1904
			day = date&0x1F;
			// When the year offset is 64 or more, the shift copies the sign bit into the high
			// bits, and the 0x7F mask removes them. Example: 615 gives day 7, then 19 gives month
			// 3 and year 1905.
			date = (short)(date >> 5);
			month = date&0x0F;
			year = (date >> 4)&0x7F;
			year += 1904;
		}
	}
}
