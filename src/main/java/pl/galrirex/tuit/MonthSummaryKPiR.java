package pl.galrirex.tuit;

/**
 * One month of the KPiR summary file (sumy.txt): the kpir_p07..kpir_p14 totals and the VAT_p10..VAT_p56,
 * PITwart_1..PITwart_12 and dodatk_1..dodatk_9 values. One entry is one ';'-separated line:
 * month;year;p7;p8;p9;p10;p11;p12;p13;p14;47 VAT values;12 PITwart values;9 dodatk values.
 */
public class MonthSummaryKPiR implements Comparable<MonthSummaryKPiR> {

    private int month;
    private int year;
    private int p7;
    private int p8;
    private int p9;
    private int p10;
    private int p11;
    private int p12;
    private int p13;
    private int p14;

    // Slot k holds VAT_p(k+10).
    private int[] listVAT = new int[47];
    // Slot k holds PITwart_(k+1).
    private int[] listPITwart = new int[12];
    // Slot k holds dodatk_(k+1).
    private int[] dodatkList = new int[9];

    public MonthSummaryKPiR(int month, int year, int p7, int p8, int p9, int p10, int p11, int p12, int p13, int p14) {
        this.month = month;
        this.year = year;
        this.p7 = p7;
        this.p8 = p8;
        this.p9 = p9;
        this.p10 = p10;
        this.p11 = p11;
        this.p12 = p12;
        this.p13 = p13;
        this.p14 = p14;
    }

    /**
     * Reads a line written by toString. Returns null when the month, year or p7..p14 are missing or a
     * value is not an integer. Array values missing at the end of a shorter line stay 0.
     */
    public static MonthSummaryKPiR createNewMonthSummaryKPiR(String line) {
        try {
            String[] values = line.split(";");
            if (values.length < 10) return null;
            int[] numbers = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
            if (numbers[0] < 1 || numbers[0] > 12) return null;

            MonthSummaryKPiR result = new MonthSummaryKPiR(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                    numbers[5], numbers[6], numbers[7], numbers[8], numbers[9]);
            int position = 10;
            for (int[] list : new int[][] {result.listVAT, result.listPITwart, result.dodatkList}) {
                for (int i = 0; i < list.length && position < numbers.length; i++, position++) {
                    list[i] = numbers[position];
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public int getP7() {
        return p7;
    }

    public void setP7(int p7) {
        this.p7 = p7;
    }

    public int getP8() {
        return p8;
    }

    public void setP8(int p8) {
        this.p8 = p8;
    }

    public int getP9() {
        return p9;
    }

    public void setP9(int p9) {
        this.p9 = p9;
    }

    public int getP10() {
        return p10;
    }

    public void setP10(int p10) {
        this.p10 = p10;
    }

    public int getP11() {
        return p11;
    }

    public void setP11(int p11) {
        this.p11 = p11;
    }

    public int getP12() {
        return p12;
    }

    public void setP12(int p12) {
        this.p12 = p12;
    }

    public int getP13() {
        return p13;
    }

    public void setP13(int p13) {
        this.p13 = p13;
    }

    public int getP14() {
        return p14;
    }

    public void setP14(int p14) {
        this.p14 = p14;
    }

    /**
     * The arrays are returned as they are, so writes through them change this entry.
     */
    public int[] getListVAT() {
        return listVAT;
    }

    public int[] getListPITwart() {
        return listPITwart;
    }

    public int[] getDodatkList() {
        return dodatkList;
    }

    @Override
    public int compareTo(MonthSummaryKPiR another) {
        if (year != another.year) return year < another.year ? -1 : 1;
        if (month != another.month) return month < another.month ? -1 : 1;
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder line = new StringBuilder();
        line.append(month).append(";").append(year).append(";")
                .append(p7).append(";").append(p8).append(";").append(p9).append(";").append(p10).append(";")
                .append(p11).append(";").append(p12).append(";").append(p13).append(";").append(p14);
        for (int value : listVAT) line.append(";").append(value);
        for (int value : listPITwart) line.append(";").append(value);
        for (int value : dodatkList) line.append(";").append(value);
        return line.toString();
    }
}
