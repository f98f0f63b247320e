import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class AnsweringTest
{
    @Test
    public void singleAndMultipleAnswersVibrateWhenWrongSkipTheWaitAndTheClockEndsTheRound() throws Exception
    {
        Game.start();
        Game.toMainMenu();
        // MicroEmulator's device stays in place; its vibrate calls are noted
        final List<Object> vibrations = new Vector<Object>();
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                if(method.getName().equals("vibrate"))
                    vibrations.add(args[0]);
                return method.invoke(device, args);
            }
        }));
        // questions in pack order from pack 1, question 1, as the walking code asks them
        Game.askInOrder(1, 1);
        Game.quickGame();
        Game.closeDialog();

        // 1: a picture row, then three single answers, the first one right
        Game.waitForState(81);
        assertTrue(GameCanvas.hasItem);
        assertFalse(GameCanvas.multiAnswer);
        Game.press(Game.FIRE);
        assertEquals(1, GameCanvas.selectedRow);
        Game.press(Game.FIRE);
        assertTrue(GameCanvas.answered);
        assertEquals(1, GameCanvas.selectedMask);
        assertEquals(1, GameCanvas.score);
        // OK skips the 40 ticks' wait
        long answeredAt = System.currentTimeMillis();
        Game.press(Game.FIRE);
        Game.waitForState(81);
        assertTrue(System.currentTimeMillis() - answeredAt < 2000);

        // 2: four answers, 2 and 4 right, toggled with fire, then the confirm row
        assertTrue(GameCanvas.multiAnswer);
        assertEquals(5, GameCanvas.rowCount);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(5, GameCanvas.selectedMask);
        assertFalse(GameCanvas.answered);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(GameCanvas.answered);
        assertEquals(2, GameCanvas.score);

        // 3: a wrong answer vibrates while vibration is on
        Game.press(Game.FIRE);
        assertTrue(vibrations.isEmpty());
        Game.answer(false);
        assertEquals(2, GameCanvas.score);
        assertEquals(500, vibrations.get(0));

        // the clock running out ends the round
        Game.waitForState(81);
        GameCanvas.timeLeft = 3;
        Game.waitForState(97);
        assertTrue(GameCanvas.inQuestion);
        assertEquals(2, GameCanvas.score);
    }
}
