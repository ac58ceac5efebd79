/*
 * Tests FuelLog by building a binary database in memory, writing it to a temporary file in the
 * working directory, running FuelLog.main on it and checking the CSV files it leaves there. Before
 * each test, removeCsvFiles deletes every .csv file in the current directory, so csvFiles then
 * shows only that run's output.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class FuelLogTest
{
	static final String HEADER = "date, odometer, volume, cost, full\n";
	
	@Before
	public void removeCsvFiles() throws Exception
	{
		for(String name : csvFiles())
		{
			Files.delete(Paths.get(name));
		}
	}
	
	static String[] csvFiles()
	{
		String[] names = new File(".").list((dir, name) -> name.endsWith(".csv"));
		// File.list gives no set order, so the names are sorted to make the array comparisons
		// repeatable.
		Arrays.sort(names);
		return names;
	}
	
	static String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(Paths.get(name)));
	}
	
	// A database with the given tank names (the others blank), volume scale 3, price scale 2,
	// odometer scale 1, and the entries {tank, odometer, volume, packed date, price, full}
	// stored one after another from byte start, or right after the scales when start is 0.
	static ByteBuffer database(int start, String[] names, int[]... entries)
	{
		int n = entries.length;
		// Entries may not overlap the header, which ends after the three scales at 366 + 8*n; with
		// three entries a start of 0 becomes 390.
		start = Math.max(start, 366 + 8*n);
		ByteBuffer bb = ByteBuffer.allocate(start + 16*n);
		bb.putShort(76, (short)n);
		for(int i = 0; i < names.length; i++)
		{
			// Names follow the 8-byte entry table and are 16 bytes apart; with n = 3, "Bike" at
			// index 3 lands at 154. Unwritten bytes stay zero.
			bb.position(82 + 8*n + 16*i);
			bb.put(names[i].getBytes());
		}
		bb.putShort(360 + 8*n, (short)3).putShort(362 + 8*n, (short)2).putShort(364 + 8*n, (short)1);
		for(int i = 0; i < n; i++)
		{
			int[] e = entries[i];
			int offset = start + 16*i;
			// the attribute's high bits are set, as a record's other flags set them
			bb.putInt(78 + 8*i, offset).put(82 + 8*i, (byte)(0x40 | e[0]));
			// Each 16-byte entry holds the odometer, volume, packed date, price and full flag.
			bb.putInt(offset, e[1]).putInt(offset + 4, e[2]).putShort(offset + 8, (short)e[3]);
			bb.putInt(offset + 10, e[4]).putShort(offset + 14, (short)e[5]);
		}
		return bb;
	}
	
	static void run(ByteBuffer bb) throws Exception
	{
		// The file is created in the working directory and removed once main returns.
		Path file = Files.createTempFile(Paths.get(""), "log", ".pdb");
		Files.write(file, bb.array());
		FuelLog.main(new String[] {file.toString()});
		Files.delete(file);
	}
	
	@Test
	public void writesOneCsvFilePerNamedTankWithEntries() throws Exception
	{
		run(database(0, new String[] {"Car", "", "", "Bike"},
			new int[] {0, 123456, 40125, 51311, 4599, 1},
			new int[] {3, 7, 5, 54687, 100, 0},
			new int[] {0, 123999, 38000, 51312, 4205, 0}));
		assertArrayEquals(new String[] {"Bike.csv", "Car.csv"}, csvFiles());
		// With the scales, 123456 prints as 12345.6, 40125 as 40.125 and 4599 as 45.99, and packed
		// date 51311 is expected as 3/15/2004.
		assertEquals(HEADER + "3/15/2004, 12345.6, 40.125, 45.99, Y\n3/16/2004, 12399.9, 38.000, 42.05, N\n", read("Car.csv"));
		assertEquals(HEADER + "12/31/2010, 0.7, 0.005, 1.00, N\n", read("Bike.csv"));
	}
	
	@Test
	public void printsUsageWithoutArgument() throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			FuelLog.main(new String[0]);
		}
		finally
		{
			// Restored in finally, so a throwing main cannot leave System.out captured for later
			// tests.
			System.setOut(stdout);
		}
		assertTrue(printed.toString().startsWith("Usage: "));
		assertEquals(0, csvFiles().length);
	}
	
	@Test
	public void skipsTanksAndEntriesThatCannotBeWritten() throws Exception
	{
		// The blank tank, the entryless "Empty" tank and the path-escaping "../out" tank must
		// produce no files.
		ByteBuffer bb = database(0, new String[] {"", "Empty", "../out", "Van"},
			new int[] {0, 1, 1, 51311, 1, 1},
			new int[] {2, 1, 1, 51311, 1, 1},
			new int[] {3, 10, 2000, 51311, 300, 1},
			new int[] {3, 20, 4000, 51311, 600, 0});
		bb.putInt(78 + 8*3, bb.capacity()); // the last entry points past the end of the file
		// Removing any earlier file makes the assertFalse below test this run only.
		Files.deleteIfExists(Paths.get("../out.csv"));
		run(bb);
		assertArrayEquals(new String[] {"Van.csv"}, csvFiles());
		assertFalse(Files.exists(Paths.get("../out.csv")));
		assertEquals(HEADER + "3/15/2004, 1.0, 2.000, 3.00, Y\n", read("Van.csv"));
	}
	
	@Test
	public void readsEntriesPastByte32767() throws Exception
	{
		// A start of 40000 puts the entry's offset above 32767, beyond what a signed short holds.
		run(database(40000, new String[] {"Car"}, new int[] {0, 10, 2000, 51311, 300, 1}));
		assertEquals(HEADER + "3/15/2004, 1.0, 2.000, 3.00, Y\n", read("Car.csv"));
	}
}
