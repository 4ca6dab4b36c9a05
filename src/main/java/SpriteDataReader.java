/*
 * Parses a binary sprite resource into three jagged tables of shorts, for source rectangles, boxes
 * and frames, then serves index lookups into them. The constructor runs load, which reads the byte
 * array through a DataInputStream in a fixed order: header checks, the rectangle block, the box
 * block and the frame block, each led by its count. Box and frame rows carry their own size and
 * part counts in leading slots, and the getters compute part offsets from those slots. A read or
 * format error is passed to GameUtil.printError and leaves the tables filled only up to the
 * failure.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class SpriteDataReader {
    /**
     * Every int read is narrowed to short by a cast, which keeps its low 16 bits, so 70000 would
     * be stored as 4464.
     */
    void load( MediaResource res ) {
        try {	
			// Declared outside the inner try so the finally block can close the stream even when a
			// header check throws.
			DataInputStream dis = null;
            try {
                byte[] buff = res.getData();
                dis = new DataInputStream( new ByteArrayInputStream( buff ) );

                //check sprite format identifier
                int val = dis.readInt();
                // On the constructor's call, a mismatch here throws before any table is allocated,
                // so all three arrays stay null and both counts stay zero.
                if ( val != 0x53505258 ) {
                    throw new Exception( "invalid SpriteX format\n" );
                }

                //check the version number
                byte ver = dis.readByte();
                // This byte and the next are only compared with fixed values; neither changes how
                // later fields are decoded.
                if ( ver != 0x21 ) {
                    throw new Exception( "version no matching\n" );
                }

                //check the byte sequence
                byte bs = dis.readByte();
                if ( bs != 0x01 ) {
                    throw new Exception( "byte sequence error\n" );
                }

                //the start of source rect access block
                int cnt = dis.readInt();
                // Four ints per rectangle in the stream become four shorts, read back by the
                // getRect getters. A negative count throws NegativeArraySizeException, which the
                // handler below catches like any other parse error.
                rects = new short[cnt][4];
                for ( int i = 0; i < cnt; i++ ) {
                    rects[i][0] = (short)dis.readInt();
                    rects[i][1] = (short)dis.readInt();
                    rects[i][2] = (short)dis.readInt();
                    rects[i][3] = (short)dis.readInt();
                }

                //the starter of bounding box data block
                boxCount = dis.readInt();
                boxes = new short[boxCount][];
                for ( int i = 0; i < boxCount; i++ ) {
                    int bs_cnt 	= dis.readInt();
                    int br_cnt 	= dis.readInt();
                    int bv_cnt 	= dis.readInt();
                    // Eight header slots plus four per box part, four per rect part and two per
                    // vector part: counts 2, 1 and 3 give 8 + 8 + 4 + 6 = 26. The loops below fill
                    // the row exactly.
                    int size 	= 8 + ( bs_cnt << 2 ) + ( br_cnt << 2 ) + ( bv_cnt << 1 );
                    boxes[i] 	= new short[size];

                    //the first 8 zones are the basics
                    boxes[i][0] = (short)size;
                    boxes[i][1] = (short)bs_cnt;
                    boxes[i][2] = (short)br_cnt;
                    boxes[i][3] = (short)bv_cnt;
                    boxes[i][4] = (short)dis.readInt();
                    boxes[i][5] = (short)dis.readInt();
                    boxes[i][6] = (short)dis.readInt();
                    boxes[i][7] = (short)dis.readInt();

                    //a block of bounding box parts
                    int pos = 8;
                    for ( int j = 0; j < bs_cnt; j++ ) {
                        boxes[ i ][ 0 + pos ] = (short)dis.readInt();
                        boxes[ i ][ 1 + pos ] = (short)dis.readInt();
                        boxes[ i ][ 2 + pos ] = (short)dis.readInt();
                        boxes[ i ][ 3 + pos ] = (short)dis.readInt();
                        pos += (1 << 2);
                    }

                    //a block of bounding rect parts
                    for ( int j = 0; j < br_cnt; j++ ) {
                        boxes[ i ][ 0 + pos ] = (short)dis.readInt();
                        boxes[ i ][ 1 + pos ] = (short)dis.readInt();
                        boxes[ i ][ 2 + pos ] = (short)dis.readInt();
                        boxes[ i ][ 3 + pos ] = (short)dis.readInt();
                        pos += (1 << 2);
                    }

                    //a block of bounding vector parts
                    for ( int j = 0; j < bv_cnt; j++ ) {
                        boxes[ i ][ 0 + pos ] = (short)dis.readInt();
                        boxes[ i ][ 1 + pos ] = (short)dis.readInt();
                        pos += (1 << 1);
                    }
                }

                //frame data block starter
                frameCount 	= dis.readInt();
                frames 		= new short[frameCount][];
                for ( int i = 0; i < frameCount; i++ ) {
                    int fp_cnt 	= dis.readInt();
                    byte fp_typ = dis.readByte();
                    int size 	= 0;
                    // Type 1 marks a wide frame with two slots per part, and any other type uses
                    // one slot. With fp_cnt 3, a wide row has 4 + 6 = 10 slots and a narrow one
                    // has 4 + 3 = 7.
                    if ( fp_typ != 0x01 ) {
                        size = 4 + fp_cnt;
                    }
                    else {
                        size = 4 + ( fp_cnt << 1 );
                    }
                    frames[ i ] = new short[ size ];
                    //the first four zones are the basics
                    frames[ i ][ 0 ] = (short)size;
                    frames[ i ][ 1 ] = (short)fp_cnt;
                    frames[ i ][ 2 ] = (short)fp_typ;
                    // Slot 2 holds the type tested by isWide and slot 3 the delay returned by
                    // getFrameDelay.
                    frames[ i ][ 3 ] = (short)dis.readInt();
                    //frame part attributes
                    int pos = 4;
                    if ( fp_typ != 0x01 ) {
                        for ( int j = 0; j < fp_cnt; j++ ) {
                            frames[ i ][ pos ] = (short)dis.readInt();
                            pos++;
                        }
                    }
                    else {
                        for ( int j = 0; j < fp_cnt; j++ ) {
                            frames[ i ][ 0 + pos ] = (short)dis.readInt();
                            frames[ i ][ 1 + pos ] = (short)dis.readInt();
                            pos += 2;
                        }
                    }
                }
            }
            finally {
                // Runs on success and failure alike; an exception from close is caught by the
                // outer handler.
                if ( dis != null ) {
                    dis.close();
                    dis = null;
                }
            }
        }
        catch ( Exception e ) {
            // The error is not rethrown, so construction still completes; getters on a table that
            // was never allocated throw NullPointerException.
            GameUtil.printError( e );
        }
    }
    
    /**
     * Builds one entry per frame from slot 3 of each row, in frame order; zero frames give an
     * empty array.
     */
    int[] getDurations() {
        int cnt = getFrameCount();
        int[] ret = new int[ cnt ];

        for ( int i = 0; i < cnt; i++ ) {
            ret[ i ] = getFrameDelay( i );
        }

        return ret;
    }
    
    private short[][] frames;
    private short[][] boxes;
    private short[][] rects;
    
    private int           frameCount;               // total number of sprite frames
    private int           boxCount;                 // total number of boxes
	
    public SpriteDataReader( MediaResource res ) {
        load( res );
    }
    
    int getFrameCount() {
        return frameCount;
    }
    
    int getFrameItemCount( int id ) {
        return (int)frames[ id ][ 1 ];
    }
    
    int getFrameDelay( int frame_id ) {
        return (int)frames[ frame_id ][ 3 ];
    }
    
    boolean isWide(int id){
        if( frames[ id ][ 2 ] == 1){
            return true;
        }else{
            return false;
        }
    }
	
    /**
     * id_black indexes a part of frame id_dat. For wide frames only the first of its two slots is
     * returned, so part 2 reads slot 8 when wide and slot 6 when narrow.
     */
    int getFrameItem( int id_dat, int id_black ) {
        if(isWide(id_dat) == true){
            return (int)frames[ id_dat ][ 4 + (id_black << 1) ];
        }else{
            return (int)frames[ id_dat ][ 4 + id_black ];
        }
    }
	
    int getRectX( int id ) {
        return (int)rects[ id ][ 0 ];
    }
	
    int getRectY( int id ) {
        return (int)rects[ id ][ 1 ];
    }
	
    int getRectWidth( int id ) {
        return (int)rects[ id ][ 2 ];
    }
	
    int getRectHeight( int id ) {
        return (int)rects[ id ][ 3 ];
    }

    /**
     * Slot 1 also tells the getPart getters how many four-slot box parts to skip.
     */
    int getBoxPartCount( int id ) {
        return (int)boxes[ id ][ 1 ];
    }
	
    /**
     * Box part part_id starts at slot 8 + 4 * part_id, so part 1 begins at slot 12.
     */
    int getBoxX( int id, int part_id ) {
        return (int)boxes[ id ][  8 +             ( part_id << 2           ) ];
    }
	
    int getBoxY( int id, int part_id ) {
        return (int)boxes[ id ][  8 +             ( part_id << 2	) + 1      ];
    }
	
    int getBoxWidth( int id, int part_id ) {
        return (int)boxes[ id ][  8 +             ( part_id << 2	) + 2      ];
    }
	
    int getBoxHeight( int id, int part_id ) {
        return (int)boxes[ id ][  8 +             ( part_id << 2	) + 3      ];
    }
	
	/**
	 * Rect parts follow the box parts: with 2 box parts, rect part 1's x sits at 8 + 8 + 4 = 20.
	 */
	int getPartX( int id, int part_id ) {
		return (int)boxes[ id ][  8 + ( getBoxPartCount( id ) << 2 ) +  ( part_id << 2     )      ];
	}
	
	int getPartY( int id, int part_id ) {
		return (int)boxes[ id ][  8 + ( getBoxPartCount( id ) << 2 ) +  ( part_id << 2     ) + 1  ];
	}
	
	int getPartWidth( int id, int part_id ) {
		return (int)boxes[ id ][  8 + ( getBoxPartCount( id ) << 2 ) +  ( part_id << 2     ) + 2  ];
	}
	
	int getPartHeight( int id, int part_id ) {
		return (int)boxes[ id ][  8 + ( getBoxPartCount( id ) << 2 ) +  ( part_id << 2     ) + 3  ];
	}
        
        public Rect getPartRect(int id, int part_id){
            int x = getPartX( id, part_id );
            int y = getPartY( id, part_id );
            int w = getPartWidth( id, part_id );
            int h = getPartHeight( id, part_id );
            return new Rect(x, y, w, h);
        }
	
	public int getTrimTop( int id ) {
	    return (int)boxes[ id ][ 4 ];
	}
	
	public int getTrimBottom( int id ) {
	    return (int)boxes[ id ][ 5 ];
	}
	
	public int getTrimLeft( int id ) {
	    return (int)boxes[ id ][ 6 ];
	}
	
	public int getTrimRight( int id ) {
	    return (int)boxes[ id ][ 7 ];
	}
	
	/**
	 * These are differences of trim values: left 3 and right 19 give width 16, and a right below
	 * left gives a negative result.
	 */
	public int getWidth( int id ) {
	    return getTrimRight( id ) - getTrimLeft( id );
	}
	
	public int getHeight( int id ) {
	    return getTrimBottom( id ) - getTrimTop( id );
	}
        
        public Rect getBounds(int id){
            int l = getTrimLeft(id);
            int t = getTrimTop(id);
            int w = getWidth(id);
            int h = getHeight(id);
            return new Rect(l, t, w, h);
        }
}
