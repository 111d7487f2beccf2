/*
 * Reads three bundled binary resources into public static tables. The constructor loads /1.res
 * (three strings and fifteen shorts per entry) and then /2.res (a name and 22 shorts per row).
 * loadLevels must be called separately to read /3.res into five groups of level rows. Every read
 * goes through the shared reader field, and any exception is swallowed, which leaves a table
 * partly filled or null.
 */
package unnamed;

import java.io.DataInputStream;

public final class ResourceLoader
{
	private static DataInputStream reader = null;
	private static int count = 0;
	public static String[][] infos = null;
	public static String[] monsterNames = null;
	public static short[][] records = null;
	public static short[][] statTable = null;
	public static short[][][] levelParams = new short[5][][];
	public static short[][][] levelMonsters = new short[5][][];
	public static short[][][] levelDrops = new short[5][][];
	public static int[] levelCounts = new int[5];

	public ResourceLoader()
	{
		loadItems();
		loadStats();
	}

	private void loadItems()
	{
		reader = new DataInputStream(this.getClass().getResourceAsStream("/1.res"));
		try
		{
			// The leading short is the entry count; it is stored in the static count field and
			// sizes both tables.
			count = reader.readShort();
			infos = new String[count][3];
			records = new short[count][15];

			for (int i = 0; i < count; i++)
			{
				infos[i][0] = reader.readUTF();
				infos[i][1] = reader.readUTF();
				infos[i][2] = reader.readUTF();
				records[i][0] = reader.readShort();
				records[i][1] = reader.readShort();
				records[i][2] = reader.readShort();
				records[i][3] = reader.readShort();
				records[i][4] = reader.readShort();
				records[i][5] = reader.readShort();
				records[i][6] = reader.readShort();
				records[i][7] = reader.readShort();
				records[i][8] = reader.readShort();
				records[i][9] = reader.readShort();
				records[i][10] = reader.readShort();
				records[i][11] = reader.readShort();
				records[i][12] = reader.readShort();
				records[i][13] = reader.readShort();
				records[i][14] = reader.readShort();
			}
			reader.close();
		}
		catch (Exception e)
		{
		}
	}

	private void loadStats()
	{
		reader = new DataInputStream(this.getClass().getResourceAsStream("/2.res"));
		try
		{
			// This local count shadows the static field, so the field keeps the /1.res entry
			// count.
			int count = reader.readShort();

			monsterNames = new String[count];
			statTable = new short[count][22];

			for (int i = 0; i < count; i++)
			{
				monsterNames[i] = reader.readUTF();
				for (int j = 0; j < 22; j++)
					statTable[i][j] = reader.readShort();
			}
			reader.close();
		}
		catch (Exception e)
		{
		}
	}

	public final void loadLevels()
	{
		String currentToken = null;
		String tempToken = "";
		int count = 0;
		int index = 0;
		// Holds up to 99 parsed numbers per string; more would throw, and the catch would end
		// loading.
		short[] buffer = new short[99];
		reader = new DataInputStream(this.getClass().getResourceAsStream("/3.res"));
		try
		{
			// Each of the five groups starts with a row count. Each row holds two UTF strings of
			// comma-terminated numbers, followed by six shorts.
			for (int group = 0; group < 5; group++)
			{
				levelCounts[group] = reader.readShort();
				levelMonsters[group] = new short[levelCounts[group]][];
				levelDrops[group] = new short[levelCounts[group]][];
				levelParams[group] = new short[levelCounts[group]][6];
				for (int i = 0; i < levelCounts[group]; i++)
				{
					currentToken = reader.readUTF();
					// A number is stored only when a comma follows it, so "3,7," yields {3,7}
					// while "3,7" yields {3}. A ';' stops parsing, and the digits collected before
					// it are dropped.
					for (int j = 0; j < currentToken.length(); j++)
					{
						if (currentToken.charAt(j) == 59 /*';'*/)
						{
							break;
						}
						if (currentToken.charAt(j) == 44 /*','*/)
						{
							buffer[index] = (short)Integer.parseInt(tempToken);
							tempToken = "";
							index++;
						}
						else
							tempToken = tempToken + currentToken.charAt(j);
					}
					levelMonsters[group][i] = new short[index];

					for (int z = 0; z < index; z++)
						levelMonsters[group][i][z] = buffer[z];

					String tempToken2 = "";
					int count2 = 0;
					short[] buffer2 = new short[99];
					String currentToken2 = reader.readUTF();

					for (int j = 0; j < currentToken2.length(); j++)
					{
						if (currentToken2.charAt(j) == 59 /*';'*/)
						{
							break;
						}
						if (currentToken2.charAt(j) == 44 /*','*/)
						{
							buffer2[count2] = (short)Integer.parseInt(tempToken2);
							tempToken2 = "";
							count2++;
						}
						else
							tempToken2 = tempToken2 + currentToken2.charAt(j);
					}
					levelDrops[group][i] = new short[count2];
					for (int z = 0; z < count2; z++)
						levelDrops[group][i][z] = buffer2[z];
					for (int z = 0; z < 6; z++)
						levelParams[group][i][z] = reader.readShort();

					// Reset after both strings so that the next row's first string starts with an
					// empty token, a zero count and a fresh buffer.
					tempToken = "";
					index = 0;
					buffer = new short[99];
				}
			}
			reader.close();
		}
		catch (Exception e)
		{
		}
	}
}
