package hcss.common;

/**
 * A dotted version number, such as 1.8 or 17.0.2.
 */
public class Version implements Comparable<Version> {

    /**
     * Version of this installer; the jar it runs from is named hcss.installer-CURRENT.jar.
     */
    public static final Version CURRENT = parse( "1.0" );

    private final int[] _parts;

    private Version( int[] parts ) {
        _parts = parts;
    }

    /**
     * @param text dotted numbers.
     * @return the version.
     * @throws NumberFormatException when a part is not a number.
     */
    public static Version parse( String text ) {
        String[] items = text.trim().split( "\\." );
        int[] parts = new int[ items.length ];
        for ( int i = 0; i < items.length; i++ ) {
            parts[i] = Integer.parseInt( items[i] );
        }
        return new Version( parts );
    }

    public int compareTo( Version other ) {
        for ( int i = 0; i < Math.max( _parts.length, other._parts.length ); i++ ) {
            int c = Integer.compare( part( i ), other.part( i ) );
            if ( c != 0 ) {
                return c;
            }
        }
        return 0;
    }

    private int part( int i ) {
        return i < _parts.length ? _parts[i] : 0;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof Version && compareTo( (Version) o ) == 0;
    }

    @Override
    public int hashCode() {
        return toString().replaceAll( "(\\.0)+$", "" ).hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for ( int p : _parts ) {
            if ( sb.length() > 0 ) {
                sb.append( '.' );
            }
            sb.append( p );
        }
        return sb.toString();
    }
}
