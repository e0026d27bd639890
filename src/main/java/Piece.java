import java.util.Random;

final class Piece{
	
	static Random random = new Random();
	int bonus;
	int speed;
	
	int width = 3; 
	int height = 14;
	

	int score = 0; 

	Piece (){

		
		// Negative remainders never pass this test.
		if ( ( random.nextInt() % 5) >= 3){
			bonus = 6;
		}
		else{
			bonus = 0;
		}
		
		// random speed between 2 and 5
		speed = random.nextInt()%4;
		// Java's remainder keeps the sign, so -3..3 becomes 0..3 here.
		if (speed < 0) {
			speed = speed*-1;
			
		} 
		speed = speed + 2;
		
		// one chance in a hundred of a bonus piece
		int bonusNum = random.nextInt()%100;
		
		if (bonusNum == 0){
			bonus =7;
		}
	}
	

}
