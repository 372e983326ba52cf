/*
 * Runs a two-sided climbing race through a phase stored in owner.packedValue slot 3: the
 * constructor enters phase 0, handleKey advances the game on every call (code 0 meaning no key),
 * and paint draws whatever the current phase shows. In phase 1, reset lays out the same random
 * column of pieces for both sides. Each call then moves both progress values by their speed and
 * turns piece hits into state changes through setSideState. A round ends when a side reaches
 * TRACK_LENGTH, and round wins fill markers until slot 2 is taken, which switches to the result
 * phase that FIRE or # leaves by making handleKey return true.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**双方竞速攀爬小游戏界面*/
public class BattleScene{

	protected PuzzleScreen owner;
	
//***************************************************************************************************************
	final static int SEED = 13027270;
	/**
	 * Taken off the board bottom so the marker row, drawn at boardBounds[3]+10, fits inside the
	 * panel.
	 */
	static final byte MARGIN_BOTTOM=21;
	
	/**本局是否已结束*/
	private byte winnerIdx;
	/**
	 * KIND_FIRST, KIND_THIRD and KIND_SECOND serve as marker slot indices 0, 1 and 2 in the
	 * round-result slot order.
	 */
	private final byte KIND_FIRST=0;
	private byte player;//当前一方
	private final byte KIND_SECOND=2;
	private final byte KIND_THIRD=1;
	
	/**
	 * Half-width and height of each climber's hit box built in handleKey.
	 */
	static final byte SPRITE_SIZE=8;
	static final byte CELL_SIZE=8;
	/**
	 * Indexed by marker value minus one, so a slot won by side 0 (value 1) uses the first colour
	 * and one won by side 1 uses the second.
	 */
	static final int[] fillColors={0xFFEA00,0xFC3131};
	
	/**
	 * Parallel to leftSprites: reset always adds to both together, so index i is the same track
	 * cell on both sides, and paint and handleKey rely on equal sizes.
	 */
	private Vector rightSprites;
	private Vector leftSprites;
	
	/**轨道长度*/
	final static short TRACK_LENGTH = 950;
	/**双方进度*/
	short[] progress = new short[2];
	/**每格长度*/
	final static byte STEP = 50;

	/**僵直*/
	final static byte STATE_COOLDOWN = 3;
	/**减速*/
	final static byte STATE_HOLD = 2;
	/**加速*/
	final static byte STATE_SWING = 1;
	/**普通*/
	final static byte STATE_REST = 0;

	final static byte SELECT_LEFT=0;
	final static byte PHASE_ONE=1;

	/**起点线*/
	final static byte KIND_NULL = 0;
	/**障碍*/
	final static byte KIND_LONG = 2;
	/**减速区*/
	final static byte KIND_BONUS = 3;
	/**终点线*/
	final static byte KIND_SHORT = 1;

	final static byte PHASE_START=0;
	final static byte STAGE_TWO=2;

	/**
	 * Board y where both climbers stand and where the start line is placed, 100 below the board
	 * top.
	 */
	short baseY;
	/**每方: [0]状态 [1]帧 [2]速度 [3]僵直计时*/
	byte[][] sideState = new byte[2][4];
	byte phase=0;
	/**记录胜利情况*/
	byte[] markers = new byte[5];
	
	short leftX = 44;
	/**
	 * Mirrors leftX about x=88, giving 132.
	 */
	short rightX = (short) (176-leftX);
//***************************************************************************************************************
	/**初始化游戏数据*/
	public BattleScene(PuzzleScreen game,byte miner){
		owner=game;
		player=miner;
		
		leftSprites=new Vector();
		rightSprites=new Vector();

		// Turns the panel's x, y, width, height into left, top, right, bottom corners, with the
		// bottom raised by MARGIN_BOTTOM.
		owner.boardBounds[0]=owner.panelBounds[0];
		owner.boardBounds[1]=owner.panelBounds[1];
		owner.boardBounds[2]=(short)(owner.panelBounds[2]+owner.panelBounds[0]);
		owner.boardBounds[3]=(short)(owner.panelBounds[3]+owner.panelBounds[1]-MARGIN_BOTTOM);
		
		//初始化角色数据
		owner.drawPanel(miner);
		baseY=(short)(owner.boardBounds[1]+100);
		//过渡
		owner.packedValue(3,0,true);
		//清除缓冲
		owner.startPuzzle();
	}
//*******************************************************************************************************
	//渲染
	protected void paint(Graphics g){
		// Phase 0 waits for tickTimer, 1 runs the race, 2 shows the result.
		switch(owner.packedValue(3,0,false)){
			case 0:
			owner.drawCursor(g);
			break;
			case 1:
			{
			// Mini-map: a black bar at the bottom for the start, a red bar at the top for the
			// finish, and one dot per side rising with its progress.
			short x=(short)(GameCanvas.screenWidth/2-5);
			short y=(short)(owner.viewBounds[1]+owner.boardBounds[3]-7);
			g.setColor(0);
			g.fillRect(x,y,11,2);

			y=(short)(owner.viewBounds[1]+owner.boardBounds[1]+6);
			g.setColor(0xFF0000);
			g.fillRect(x,y,11,2);

			y=(short)(owner.viewBounds[1]+owner.boardBounds[3]-5);
			// Scales progress to the mini-map height h; with h=190 and progress 475 this gives
			// 475*190*1000/950/1000 = 95, and the int product stays in range while h is below
			// about 2260.
			short offset=(short)(progress[0]*(owner.boardBounds[3]-5-owner.boardBounds[1]-6)*1000/TRACK_LENGTH/1000);
			g.setColor(0xF771A5);
			g.fillArc(x,y-offset,3,3,0,360);
			offset=(short)(progress[1]*(owner.boardBounds[3]-5-owner.boardBounds[1]-6)*1000/TRACK_LENGTH/1000);
			g.setColor(0x6A99FD);
			g.fillArc((short)(GameCanvas.screenWidth/2+3),y-offset,3,3,0,360);
      
			for(int i=0;i<leftSprites.size();++i){
				((Piece)leftSprites.elementAt(i)).draw(g,progress[0]);
				((Piece)rightSprites.elementAt(i)).draw(g,progress[1]);
			}

			// The frame index comes from sideState[side][1], whose ranges in setSideState sit 9
			// apart per side.
			owner.mainGame.drawSpriteFromVector(g,owner.mainGame.sprites,leftX+owner.viewBounds[0],owner.viewBounds[1]+baseY,sideState[0][1],-1,null);
			owner.mainGame.drawSpriteFromVector(g,owner.mainGame.sprites,rightX+owner.viewBounds[0],owner.viewBounds[1]+baseY,sideState[1][1],-1,null);
	
			// Five marker slots spaced a sixth of the panel width apart, starting one spacing in
			// from the panel's left edge.
			short width=(short)(owner.panelBounds[2]/6);
			short baseX=(short)(owner.panelBounds[0]+width+owner.viewBounds[0]);
			y=(short)(owner.viewBounds[1]+owner.boardBounds[3]+10);
			for(int i=0;i<markers.length;++i)
			{
				if(markers[i]>0)//有号才显示阴影
				{
					g.setColor(fillColors[markers[i]-1]);
					g.fillRect(baseX-7,y-8,14,17);
				}
				// Slots 3 and 4 reuse transforms 1 and 0, mirroring slots 1 and 0.
				int transform=i;
				switch(i){
					case 3:
					transform=1;
					break;
					case 4:
					transform=0;
					break;
					default:
					break;
				}
				owner.mainGame.drawSpriteFromVector(g,owner.mainGame.sprites,baseX,y,1,transform,null);
				baseX+=width;
			}
			break;
			}
			case 2:
			{
			// The first string is shown only when slot 2 holds 1, that is, when side 0 took the
			// deciding round.
			String endText=markers[2]==1?"\u4f60\u8d62\u4e86":"\u4f60\u8f93\u4e86";
			// Box sized for four characters and centred horizontally.
			int tmpx=GameCanvas.screenWidth/2-2*owner.mainGame.charWidth;
			g.setColor(0);
			g.fillRect(tmpx-3,owner.viewBounds[1]+owner.viewBounds[3]/2-3,
					4*owner.mainGame.charWidth+6,owner.mainGame.font.getHeight()+6);
			g.setColor(0xFFFFFF);
			g.fillRect(tmpx-2,owner.viewBounds[1]+owner.viewBounds[3]/2-2,
					4*owner.mainGame.charWidth+4,owner.mainGame.font.getHeight()+4);
			GameCanvas.drawStringAt(endText,tmpx,owner.viewBounds[1]+owner.viewBounds[3]/2,g,0,0);
			break;
			}
			default:
			break;
		}
	}
//*********************************************************************************************************
	//游戏复位
	private void reset(){
		leftSprites.removeAllElements();
		rightSprites.removeAllElements();

		winnerIdx=0;
		
		progress[0]=0;
		progress[1]=0;
		int i=0;
		//生成
		leftSprites.addElement(createSprite(KIND_NULL,i,0));
		rightSprites.addElement(createSprite(KIND_NULL,i,1));
		// With STEP 50 the loop covers cells 1 to 18, leaving i at 19, so the finish line sits at
		// baseY-950 and reaches baseY exactly when progress equals TRACK_LENGTH.
		for(i=1;i*STEP<TRACK_LENGTH;++i){
			// The same idx feeds both sides, so their layouts match; 2 is KIND_LONG, 3 is
			// KIND_BONUS and 4 leaves the cell empty.
			int idx=owner.randomInt(3)+2;
			if(idx!=4){
				leftSprites.addElement(createSprite(idx,i,0));
				rightSprites.addElement(createSprite(idx,i,1));
			}
		}
		leftSprites.addElement(createSprite(KIND_SHORT,i,0));
		rightSprites.addElement(createSprite(KIND_SHORT,i,1));
	}
	
	//按键
	protected boolean handleKey(int code){
		switch(owner.packedValue(3,0,false)){
			case 0:
			if(owner.tickTimer()){
				owner.mainGame.showTextPage(owner.mainGame.getLine(owner.mainGame.texts[11],player));
				owner.packedValue(3,1,true);

				owner.mainGame.loadAnimationSet(10+player,owner.mainGame.sprites,true);
				
				// reset does not touch sideState, so both sides are set to rest here before a
				// round starts.
				setSideState(STATE_REST,0);
				setSideState(STATE_REST,1);
				reset();
				
				owner.drawMask|=9;
			}
			break;
			
			case 1:
			// Zero while a round runs; set to 1 once a side finishes and cleared again by reset.
			if(winnerIdx==0){
				// Climber boxes span x±SPRITE_SIZE and from baseY down SPRITE_SIZE.
				short[] source={(short)(leftX-SPRITE_SIZE),baseY,(short)(leftX+SPRITE_SIZE),(short)(baseY+SPRITE_SIZE)};
				short[] bounds2={(short)(rightX-SPRITE_SIZE),baseY,(short)(rightX+SPRITE_SIZE),(short)(baseY+SPRITE_SIZE)};
				for(int i=0;i<leftSprites.size();++i){
					Piece pBuff=(Piece)leftSprites.elementAt(i);
					pBuff.tick();
					if(pBuff.hitTest(source,progress[0])){
						// An obstacle only stops a side that is resting or slowed; a swinging side
						// passes through, and setHit keeps the piece from triggering again.
						switch(pBuff.state[4]){
							case KIND_LONG:
							if(sideState[0][0]!=STATE_REST&&sideState[0][0]!=STATE_HOLD)
								break;
							setSideState(STATE_COOLDOWN,0);
							pBuff.setHit();
							break;
							
							// A slow zone takes effect only from rest, dropping speed to 2.
							case KIND_BONUS:
							if(sideState[0][0]==STATE_REST)
								setSideState(STATE_HOLD,0);
							break;
							default:
							break;
						}
					}
					pBuff=(Piece)rightSprites.elementAt(i);
					pBuff.tick();
					if(pBuff.hitTest(bounds2,progress[1])){
						switch(pBuff.state[4]){
							case KIND_LONG:
							if(sideState[1][0]!=STATE_REST&&sideState[1][0]!=STATE_HOLD)
								break;
							setSideState(STATE_COOLDOWN,1);
							pBuff.setHit();
							break;
							
							case KIND_BONUS:
							if(sideState[1][0]==STATE_REST)
								setSideState(STATE_HOLD,1);
							break;
							default:
							break;
						}
					}
				}
				
				for(int j=0;j<progress.length;++j){
					progress[j]+=sideState[j][2];
					if(progress[j]>TRACK_LENGTH)
						progress[j]=TRACK_LENGTH;
					switch(sideState[j][0]){
						case STATE_REST:
						sideState[j][1]++;
						// Resting frames loop 2 to 5 for side 0 and 11 to 14 for side 1.
						if(sideState[j][1]>5+j*9){
							sideState[j][1]=(byte)(2+j*9);
						}
						break;
						
						// A swing starts at frame 6+9*side, so it lasts four calls at speed 10,
						// about 40 units, before returning to rest.
						case STATE_SWING:
						sideState[j][1]++;
						if(sideState[j][1]>9+j*9)
							setSideState(STATE_REST,j);
						break;

						case STATE_HOLD:
						// Advances only on calls where owner.statusInts[0] is even, and stays
						// slowed while the climber still overlaps any piece.
						if(owner.statusInts[0]%2==0){
							sideState[j][1]++;
							if(sideState[j][1]>5+j*9){
								sideState[j][1]=(byte)(2+j*9);
							}
							boolean over=false;
							for(int i=0;i<leftSprites.size();++i){
								if(j==0)
								{
									Piece pBuff=(Piece)leftSprites.elementAt(i);
									if(pBuff.hitTest(source,progress[0])){
										over=true;
										break;
									}
								}
								else
								{
									Piece pBuff=(Piece)rightSprites.elementAt(i);
									if(pBuff.hitTest(bounds2,progress[1])){
										over=true;
										break;
									}
								}
							}
							if(!over){
								setSideState(STATE_REST,j);
							}
						}
						break;

						// setSideState loads 20, so a stunned side stands still for 20 calls.
						case STATE_COOLDOWN:
						sideState[j][3]--;
						if(sideState[j][3]<=0){
							setSideState(STATE_REST,j);
						}
						break;
						default:
						break;
					}
					
					// This block and the opponent's 30% roll below sit inside the j loop, so both
					// run once per side, twice per call.
					if(code!=0){
						switch(code){
							//数字键5: 玩家加速
							case Canvas.KEY_NUM5:
							if(sideState[0][0]!=STATE_COOLDOWN&&sideState[0][0]!=STATE_SWING)
								setSideState(STATE_SWING,0);
							break;
							default:
							break;
						}
						owner.mainGame.clearKeys();
					}
					
					//对手随机加速
					if(sideState[1][0]!=STATE_COOLDOWN&&sideState[1][0]!=STATE_SWING&&owner.randomInt(100)<30)
						setSideState(STATE_SWING,1);
				}
				// A tie, with both sides full, ends the round without filling a slot.
				if(progress[0]==TRACK_LENGTH||progress[1]==TRACK_LENGTH)
				{
					winnerIdx=1;
					if(progress[0]!=TRACK_LENGTH||progress[1]!=TRACK_LENGTH)
					{
						int winner=0;
						if(progress[1]==TRACK_LENGTH)
							winner=1;
						// Side 0 fills slots 0, 1, 2 and side 1 fills 4, 3, 2, so slot 2 goes to
						// whoever wins three rounds first; e.g. wins by 0, 0, 1, 0 set markers[0],
						// markers[1], markers[4], then markers[2]=1.
						byte[][] slotOrder={
								{KIND_FIRST,KIND_THIRD,KIND_SECOND}
								,{4,3,KIND_SECOND}
						};
						
						for(int s=0;s<slotOrder[winner].length;++s)
						{
							if(markers[slotOrder[winner][s]]!=0)
								continue;
							markers[slotOrder[winner][s]]=(byte)(winner+1);
							break;
						}
						owner.drawMask|=0xb;
						owner.mainGame.refreshScreen();
						owner.mainGame.sleepFor(400);
					}
					else
					{
						owner.drawMask|=0xb;
						owner.mainGame.refreshScreen();
						owner.mainGame.sleepFor(200);
					}

					// A filled slot 2 ends the match, and addTile runs only when side 0 won it.
					if(markers[2]>0)
					{
						if(markers[2]==1)
							owner.addTile(player);
						owner.drawMask|=0xb;
						owner.mainGame.refreshScreen();
						owner.packedValue(3,2,true);
						owner.drawMask|=8;
						owner.mainGame.clearKeys();
						// Leaves the switch directly, skipping the drawMask|=9 below.
						break;
					}
					// Starts the next round; markers persist across rounds.
					setSideState(STATE_REST,0);
					setSideState(STATE_REST,1);
					reset();
					owner.mainGame.sleepFor(500);
				}
			}
			else if(code!=0){
				// Once the round is over, keys are discarded until the next round starts.
				owner.mainGame.clearKeys();
			}
			owner.drawMask|=9;
			break;
			
			case 2:
			// Only FIRE or # leave the result screen; any other key just requests a redraw.
			switch(code){
				//确认键或#键退出
				case GameCanvas.KEY_FIRE:
				case Canvas.KEY_POUND:
				return true;
				
				default:
				owner.drawMask|=8;
				break;
			}
			break;
			default:
			break;
		}
		
		// Refreshes whenever any draw bit was set during this call.
		if(owner.drawMask!=0)
			owner.mainGame.refreshScreen();
		return false;
	}
	
	/**
	 * Speed per state is 4 at rest, 10 swinging, 2 slowed and 0 stunned, and each state sets its
	 * first frame offset by 9*side.
	 */
	private void setSideState(int state,int side){
		sideState[side][0]=(byte)state;
		switch(state){
		
			case STATE_REST:
			sideState[side][2]=4;
			sideState[side][1]=(byte)(2+side*9);
			break;

			case STATE_SWING:
			sideState[side][2]=10;
			sideState[side][1]=(byte)(6+side*9);
			break;
			
			case STATE_HOLD:
			sideState[side][2]=2;
			sideState[side][1]=(byte)(2+side*9);
			break;
			
			case STATE_COOLDOWN:
			sideState[side][2]=0;
			sideState[side][1]=(byte)(10+side*9);
			sideState[side][3]=20;
			break;
			
			default:
			break;
		}
	}
  
	/**
	 * Places a piece in column miner at i*STEP above baseY.
	 */
	private Piece createSprite(int type,int i,int miner){
		Piece y=new Piece();
		y.pos[0]=(miner==0?leftX:rightX);
		y.pos[1]=(short)(baseY-i*STEP);
		y.state[4]=(byte)type;
		y.state[0]=0;
		y.state[5]=(byte)miner;
		// Start and finish lines use frame 20 and zero size, obstacles are 20 wide and 8 tall, and
		// slow zones are 20 wide and 38 tall.
		switch(type){
			case KIND_NULL:
			case KIND_SHORT:
			y.state[1]=20;
			break;
			
			case KIND_LONG:
			y.state[1]=21;
			y.state[2]=10;
			y.state[3]=8;
			break;
			
			case KIND_BONUS:
			y.state[1]=25;
			y.state[2]=10;
			y.state[3]=38;
			break;
			default:
			break;
		}
		return y;
	}

	/**轨道上的物件: state[0]被撞标记 [1]帧 [2]半宽 [3]高 [4]种类 [5]所属一方*/
	class Piece{
		short[] pos=new short[2];
		byte[] state=new byte[6];
		
		/**
		 * Pieces scroll down by offset (the side's progress), so the climber stays at baseY while
		 * the track moves.
		 */
		void draw(Graphics g,int offset){
			if(state[1]<0)
				return;
			if(state[1]==20){
				// The line at baseY (the start) is black; the finish line is red.
				if(pos[1]==baseY)
					g.setColor(0);
				else
					g.setColor(0xFF0000);
				g.setClip(owner.boardBounds[0]+owner.viewBounds[0],owner.viewBounds[1]+owner.boardBounds[1],
						owner.boardBounds[2]-owner.boardBounds[0],owner.viewBounds[1]+owner.boardBounds[3]-owner.boardBounds[1]);
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawLine(pos[0]-16+owner.viewBounds[0],owner.viewBounds[1]+pos[1]+offset,pos[0]+16+owner.viewBounds[0],owner.viewBounds[1]+pos[1]+offset);
				return;
			}
			short[] clip={(short)(owner.boardBounds[0]+owner.viewBounds[0]),(short)(owner.viewBounds[1]+owner.boardBounds[1]),(short)(owner.boardBounds[2]+owner.viewBounds[0]),(short)(owner.viewBounds[1]+owner.boardBounds[3])};
			// Side 1 pieces use frames 6 later than side 0's.
			owner.mainGame.drawSpriteFromVector(g,owner.mainGame.sprites,pos[0]+owner.viewBounds[0],owner.viewBounds[1]+pos[1]+offset,state[1]+state[5]*6,-1,clip);
		}
		
		/**
		 * Removed pieces and already-hit obstacles never register a hit.
		 */
		boolean hitTest(short[] box,int y){
			if(state[1]==-1||state[0]==3)
				return false;
			// The piece box has its bottom edge at pos[1]+y and extends state[3] upward and
			// state[2] to each side.
			short[] source={(short)(pos[0]-state[2]),(short)(pos[1]+y-state[3]),(short)(pos[0]+state[2]),(short)(pos[1]+y)};
			return GameCanvas.intersectRect(box,source);
		}
		
		/**
		 * After a hit, an obstacle's frame runs 22 to 24 and then turns to -1, which hides it.
		 */
		void tick(){
			if(state[1]<0)
				return;
			if(state[4]==KIND_LONG&&state[0]==3){
				state[1]++;
				if(state[1]>24)
					state[1]=-1;
			}
		}
	
		/**
		 * Marks an obstacle as hit once and moves it from frame 21 to 22.
		 */
		void setHit(){
			if(state[4]==KIND_LONG&&state[0]!=3){
				state[0]=3;
				state[1]++;
			}
		}
	}
}
