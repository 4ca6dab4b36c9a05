/*
 * Fills a clipped rectangle with evenly spaced solid strips or cells whose size scales with the
 * fraction num/denom. A TiledRect instance keeps the geometry, colour and fill mode. Its draw
 * method takes the fraction from the inherited getLimit and getResult after calling update, and
 * the static paintTiled can also be called directly.
 */
import javax.microedition.lcdui.Graphics;

public final class TiledRect extends Sequencer {
    public TiledRect( int x, int y, int w, int h, int cols, int rows ) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.cols = cols;
        this.rows = rows;
        alignment = 0;
    }
    
    public void setFillMode( byte alignment ) {
        this.alignment = alignment;
    }
    
    public void setIndex( int color ) {
        this.color = color;
    }
    
    /**
     * Paints only while isActive() is false, and update runs before the fraction is read.
     */
    public void draw( Graphics g ) {
        if ( !isActive() ) {
            update();
            paintTiled( g, x, y, w, h, cols, rows, getLimit() - getResult(), getLimit(), color, alignment );
        }
    }
    
    // align: 0 columns, 1 rows, 2 grid, 3 centred grid, 4 left and right edges, 5 top and bottom edges
    public static void paintTiled( Graphics g, int x, int y, int w, int h, int cols, int rows, int num, int denom, int color, int align ) {
        // A zero or negative fraction draws nothing and leaves the colour and clip untouched.
        if ( num <= 0 ) {
            return;
        }

        g.setColor( color );
        //some modes fix the number of rows or columns
        switch ( align ) {
            case 1:
                rows = 1;
                break;
            case 0:
                cols = 1;
                break;
            case 4:
                rows = 2;
                cols = 1;
                break;
            case 5:
                rows = 1;
                cols = 2;
                break;
            default:
                break;
        }
                
        // dx and dy are cell pitches rounded up: w 100 over rows 3 gives 33 remainder 1, so dx is
        // 34. Here rows counts cells across the width and cols counts cells down the height.
        int dx = w / rows;
        if ( ( w % rows ) != 0 ) {
            ++dx;
        }
        
        int dy = h / cols;
        if ( ( h % cols ) != 0 ) {
            ++dy;
        }
                
        // Each filled size is the pitch scaled by num/denom and rounded up: with w 100, rows 3,
        // num 1 and denom 2, 100/6 is 16 remainder 4, so nw is 17.
        int nw = ( w * num ) / ( rows * denom );
        if ( ( ( w * num ) % ( rows * denom ) ) != 0 ) {
            ++nw;
        }
        
        int nh = ( h * num ) / ( cols * denom );
        if ( ( ( h * num ) % ( cols * denom ) ) != 0 ) {
            ++nh;
        }
        
        GameUtil.pushClip( g );
        // The clip keeps rounded-up cells from spilling outside x, y, w, h; popClip below must
        // pair with this pushClip.
        g.setClip( x, y, w, h );

        int cx, cy;
        switch ( align ) {
            case 0:
                cx = x;
                cy = y;
                for ( int i = 0; i < rows; ++i ) {
                    g.fillRect( cx, cy, nw, h );
                    cx += dx;
                }
                break;
            case 1:
                cx = x;
                cy = y;
                for ( int i = 0; i < cols; ++i ) {
                    g.fillRect( cx, cy, w, nh );
                    cy += dy;
                }					
                break;                                
            case 2:
                cy = y;
                for ( int i = 0; i < cols; ++i ) {
                    cx = x;
                    for ( int j = 0; j < rows; ++j ) {
                        g.fillRect( cx, cy, nw, nh );
                        cx += dx;
                    }
                    cy += dy;
                }
                break;                                
            case 3:
                {
                    // Mode 3 grows each cell from the centre of its pitch slot instead of from its
                    // top-left corner, using halved pitch and size.
                    int hDx = dx >> 1;
                    int hDy = dy >> 1;
                    int hNw = nw >> 1;
                    int hNh = nh >> 1;
                    cy      = y + hDy;
                    for ( int i = 0; i < cols; ++i ) {
                        cx = x + hDx;
                        for ( int j = 0; j < rows; ++j ) {
                            g.fillRect( cx - hNw, cy - hNh, nw, nh );
                            cx += dx;
                        }
                        cy += dy;
                    }
                }
                break;                                
            case 4:
                // Modes 4 and 5 close in from both opposite edges; when num equals denom each bar
                // is half the side rounded up, so the two bars meet.
                g.fillRect( x, y, nw, h );
                g.fillRect( x + w - nw, y, nw, h );
                break;
            case 5:
                g.fillRect( x, y, w, nh );
                g.fillRect( x, y + h - nh, w, nh );
                break;                                
            default:                                
                break;                     
        }
        
        GameUtil.popClip( g );
    }

    private int x;
    private int y;
    private int w;
    private int h;

    private int color;
    private int cols;
    private int rows;
    private byte alignment;
}
