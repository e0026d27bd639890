import java.util.Random;

final class Piece{
	
	static Random random = new Random();
	int state;
	int color;
	
	int col = 3; 
	int row = 14;
	

	int position = 0; 

	Piece (){

		
		// Negative remainders never pass this test.
		if ( ( random.nextInt() % 5) >= 3){
			state = 6;
		}
		else{
			state = 0;
		}
		
		// random colour between 2 and 5
		color = random.nextInt()%4;
		// Java's remainder keeps the sign, so -3..3 becomes 0..3 here.
		if (color < 0) {
			color = color*-1;
			
		} 
		color = color + 2;
		
		// one chance in a hundred of a bonus piece
		int bonusNum = random.nextInt()%100;
		
		if (bonusNum == 0){
			state =7;
		}
	}
	

}
